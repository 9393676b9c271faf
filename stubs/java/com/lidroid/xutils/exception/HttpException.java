/* Stand-in for xUtils 2's HttpException (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.exception;

/**
 * A failed request: the HTTP status code, or 0 when no response arrived.
 */
public class HttpException extends Exception {
    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
