/*
 * Keeps one ChatDatabaseReal per user name for the whole process and routes callers to it.
 * createDbWrapper creates the user's database on first use and returns the store for one friend.
 * The listener and close methods act only on a user whose database already exists and otherwise do
 * nothing, so a listener registered before that user's first createDbWrapper is dropped.
 * closeDatabases leaves the helper in the map for reuse, while closeAllDatabases also clears
 * listeners and empties the map.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.brasavel.capsule.base.App;

import java.util.concurrent.ConcurrentHashMap;

public class ChatDbFactory {

    private static final ConcurrentHashMap<String, ChatDatabaseReal> sDbMap =
            new ConcurrentHashMap<String, ChatDatabaseReal>();

    private static ChatDatabaseReal createDatabase(Context ctx, String from) {
        ChatDatabaseReal db = null;
        // A null context or an empty user name yields null, and createDbWrapper returns that null
        // instead of a wrapper.
        if ((null != ctx) && (!TextUtils.isEmpty(from))) {
            db = sDbMap.get(from);
            if (null == db) {
                synchronized(ChatDatabaseReal.class) {
                    db = sDbMap.get(from);
                    if (null == db) {
                        db = new ChatDatabaseReal(ctx, from);
                        sDbMap.put(from, db);
                    }
                }
            }
        }
        return db;
    }

    public static ChatDatabase createDbWrapper(Context ctx, String from, String target) {
        ChatDatabaseReal db = createDatabase(ctx, from);
        return (null != db) ? db.createDatabaseWarapper(target) : null;
    }

    public static void registerDbListener(String from, ChatDatabase.UpdateListener l) {
        ChatDatabaseReal real = sDbMap.get(from);
        if (null != real) {
            real.addListener(l);
        }
    }

    public static void unregisterDbListener(String from, ChatDatabase.UpdateListener l) {
        ChatDatabaseReal real = sDbMap.get(from);
        if (null != real) {
            real.removeListener(l);
        }
    }

    public static void closeDatabase(String from, String target) {
        ChatDatabaseReal db = sDbMap.get(from);
        if (null != db) {
            db.closeWrapper(target);
        }
    }

    public static void closeDatabases(String from) {
        ChatDatabaseReal db = sDbMap.get(from);
        if (null != db) {
            db.close();
        }
    }

    public static void closeAllDatabases() {
        synchronized (ChatDatabaseReal.class) {
            for (ChatDatabaseReal db : sDbMap.values()) {
                db.clearListeners();
                db.close();
            }
            sDbMap.clear();
        }
    }

    public static String generateFilePath(String targetName, String sourceName) {
    	return App.getAppSDDir() + "/" + processName(targetName) + "/" + processName(sourceName);
    }

    public static String processName(String rawName) {
    	// Replaces every "@" and "." with "_", so "a.b@c" becomes "a_b_c". Distinct names can map
    	// to the same result, and a null name throws NullPointerException.
    	return rawName.replace("@", "_").replace(".", "_");
    }

}
