/*
 * Keeps per-tab "new" flags in the app's SharedPreferences and broadcasts ACTION_TAB_NEW_CHANGED
 * after every write so listeners can re-read them. Keys are "tab" plus the type, or "tab" plus
 * holdId plus type for holder-specific flags, so type 1 gives "tab1" and holdId 42 with type 1
 * gives "tab421".
 */
package com.brasavel.capsule.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brasavel.capsule.base.App;

public class NotificationCenter {
    public static final String ACTION_TAB_NEW_CHANGED = "action_tab_new";
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_MSG = 1;
    public static final int TYPE_CHAT = 2;
    public static final int TYPE_SETTING = 3;
    public static final int TYPE_DISCOVER = 4;

    /**
     * Returns false when the preferences are unavailable or the key was never written.
     */
    public static boolean isTabNew(Context ctx, int type) {
        SharedPreferences sp = App.getSharedPrefs(ctx);
        return sp != null ? sp.getBoolean("tab" + type, false) : false;
    }

    public static void setTabNew(Context ctx, int type, boolean newFlag) {
        // commit writes synchronously, so the flag is stored before the broadcast goes out and
        // receivers read the new value.
        App.getSharedPrefs(ctx).edit().putBoolean("tab" + type, newFlag).commit();
        ctx.sendBroadcast(new Intent(ACTION_TAB_NEW_CHANGED).addCategory("com.brasavel.Watch-U"));
    }

    /**
     * Same lookup keyed per holder, for example "tab71" for holdId 7 and TYPE_MSG.
     */
    public static boolean isTabNew(Context ctx, int type, long holdId) {
        SharedPreferences sp = App.getSharedPrefs(ctx);
        return sp != null ? sp.getBoolean("tab" + holdId + type, false) : false;
    }

    public static void setTabNew(Context ctx, int type, boolean newFlag, long holdId) {
        App.getSharedPrefs(ctx).edit().putBoolean("tab" + holdId + type, newFlag).commit();
        ctx.sendBroadcast(new Intent(ACTION_TAB_NEW_CHANGED).addCategory("com.brasavel.Watch-U"));
    }
}
