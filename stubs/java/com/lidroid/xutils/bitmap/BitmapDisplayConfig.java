/* Stand-in for xUtils 2's BitmapDisplayConfig (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.bitmap;

/**
 * The display settings BitmapUtils hands to its callbacks. Only the defaults exist: the image is
 * scaled down to fit the screen.
 */
public class BitmapDisplayConfig {
}
