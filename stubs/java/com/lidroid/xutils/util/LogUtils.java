/* Stand-in for xUtils 2's LogUtils (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.util;

import android.util.Log;

/**
 * android.util.Log with the calling class's simple name as the tag.
 */
public class LogUtils {

    private static String tag() {
        // [0] getStackTrace, [1] tag, [2] the LogUtils method, [3] its caller.
        String name = Thread.currentThread().getStackTrace()[3].getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void d(String msg) {
        Log.d(tag(), msg);
    }

    public static void i(String msg) {
        Log.i(tag(), msg);
    }

    public static void e(String msg) {
        Log.e(tag(), msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(tag(), msg, tr);
    }
}
