/* Part of the server stand-in (see StandInServer): video calls, the request that wakes the watch and the call records. */
package com.brasavel.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class VideoCalls {
    static void register(final StandInServer s) {
        final Store st = s.store;
        // watch id -> the members' requests the watch has not yet taken, oldest first
        final Map<Long, List<Map<String, Object>>> requests = new LinkedHashMap<>();
        // watch id -> the calls that were answered, as the members reported them
        final Map<Long, List<Map<String, Object>>> records = new LinkedHashMap<>();
        s.on("video/request", c -> {
            Store.Watch w = watchOf(st, c);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("memberId", c.member.id);
            o.put("account", c.member.account);
            o.put("time", System.currentTimeMillis());
            listOf(requests, w.id).add(o);
            return null;
        });
        s.on("video/record", c -> {
            Store.Watch w = watchOf(st, c);
            long start = c.getLong("startTime");
            long end = c.getLong("endTime");
            if (start <= 0 || end < start) {
                throw new StandInServer.Fail("0", "bad call times");
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("memberId", c.member.id);
            o.put("startTime", start);
            o.put("endTime", end);
            o.put("seconds", (end - start) / 1000);
            listOf(records, w.id).add(o);
            return o;
        });
        // the watch side: the requests that woke the watch (it then logs in to the call service as its IMEI)
        s.onOpen("watch/video/requests", c -> {
            List<Map<String, Object>> list = requests.remove(watchByImei(st, c).id);
            return list == null ? new ArrayList<Map<String, Object>>() : list;
        });
        s.onOpen("watch/video/records", c -> new ArrayList<>(listOf(records, watchByImei(st, c).id)));
    }

    /** The watch of holderId, when the member of the session and of memberId is one of its members. */
    private static Store.Watch watchOf(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong("holderId"));
        if (w == null || c.getLong("memberId") != c.member.id || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("0", "not a watch of this member");
        }
        return w;
    }

    private static Store.Watch watchByImei(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = st.watchByImeiOrCode(c.need("imei"));
        if (w == null) {
            throw new StandInServer.Fail("0", "no such watch");
        }
        return w;
    }

    private static List<Map<String, Object>> listOf(Map<Long, List<Map<String, Object>>> map, long watchId) {
        List<Map<String, Object>> list = map.get(watchId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(watchId, list);
        }
        return list;
    }
}
