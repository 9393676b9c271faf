/* Part of the server stand-in (see StandInServer): the member's watches and the watch side that makes a watch known. */
package com.brasavel.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class HolderCalls {
    static void register(final StandInServer s) {
        final Store st = s.store;
        s.on("holder/list", c -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Watch w : st.watchesOf(c.member)) {
                list.add(holder(w, c.member));
            }
            return list;
        });
        // the watch side: a watch that exists (made, switched on), with its IMEI, bind code, type and SIM number
        s.onOpen("watch/make", c -> {
            Store.Watch w = new Store.Watch();
            w.id = st.newId();
            w.imei = c.need("imei");
            w.bindCode = c.get("bindCode");
            w.deviceType = c.need("deviceType");
            w.sim = c.get("sim");
            st.watches.put(w.id, w);
            return w.id;
        });
    }

    /** A watch as the app's HolderBean reads it, seen by one of its members. */
    static Map<String, Object> holder(Store.Watch w, Store.Member m) {
        Map<String, Object> o = new LinkedHashMap<>(w.values);
        o.put("holderId", w.id);
        o.put("monitorId", m.id);
        o.put("imei", w.imei);
        o.put("deviceType", w.deviceType);
        o.put("sim", w.sim);
        o.put("isAdmin", w.adminId == m.id ? 1 : 0);
        o.put("relation", w.members.get(m.id));
        return o;
    }
}
