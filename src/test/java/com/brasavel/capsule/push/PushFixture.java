package com.brasavel.capsule.push;

import android.content.Intent;

import com.brasavel.capsule.AppTest;
import com.brasavel.server.Store;

import cn.jpush.android.api.JPushInterface;

import java.util.List;
import java.util.Map;

/** Messages a watch raises on the server stand-in, and their push delivered as the push service delivers it. */
public abstract class PushFixture extends AppTest {

    /** A message the watch side raises (type and what it carries); returns the push the service delivers for it. */
    @SuppressWarnings("unchecked")
    protected Map<String, String> raise(Store.Watch w, String type, String... more) throws Exception {
        String[] kv = new String[more.length + 4];
        kv[0] = "holderId";
        kv[1] = String.valueOf(w.id);
        kv[2] = "type";
        kv[3] = type;
        System.arraycopy(more, 0, kv, 4, more.length);
        return (Map<String, String>) server.call("watch/message", kv);
    }

    /** The messages the server keeps for the watch. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> onServer(Store.Watch w) throws Exception {
        return (List<Map<String, Object>>) server.call("watch/messages", "holderId", String.valueOf(w.id));
    }

    /** The custom-message broadcast the push service sends the app's receiver. */
    protected static void deliver(Map<String, String> push) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app().getPackageName());
        for (Map.Entry<String, String> e : push.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        app().sendBroadcast(intent);
        idle(10);
    }
}
