/* Stand-in for xUtils 2's BitmapLoadFrom (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.bitmap.callback;

/**
 * Where a displayed bitmap came from: BitmapUtils' memory cache, or loaded from its URI.
 */
public enum BitmapLoadFrom {
    MEMORY_CACHE, URI
}
