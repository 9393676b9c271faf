/* Stand-in for xUtils 2's DbException (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
