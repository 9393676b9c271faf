/* Stand-in for JPush's JPushInterface (not served by Maven Central / native only), written from the callers. */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

/**
 * The client side of the push service. A push reaches the app as the broadcast below (action
 * ACTION_*, extras EXTRA_*), sent to the app's receiver; this class keeps the alias and tags the
 * device is registered under.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    // 当前注册的别名与标签（别名为空串即清除）
    private static String sAlias = "";
    private static Set<String> sTags;

    /** Marks the screen as shown; the stand-in keeps no usage statistics. */
    /** Starts the push service; the stand-in has no connection to open. */
    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    /** Marks the screen as left; the stand-in keeps no usage statistics. */
    public static void onPause(Context context) {
    }

    /**
     * A null alias or null tags leave that part as it was; "" clears the alias. The result
     * comes back on the main thread.
     */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
            final TagAliasCallback callback) {
        synchronized (JPushInterface.class) {
            if (alias != null) {
                sAlias = alias;
            }
            if (tags != null) {
                sTags = tags;
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, alias, tags);
                }
            });
        }
    }
}
