/* Stand-in for xUtils 2's ResponseInfo (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.http;

/**
 * A successful reply: the body as a String, or the downloaded File.
 */
public final class ResponseInfo<T> {
    public final T result;

    ResponseInfo(T result) {
        this.result = result;
    }
}
