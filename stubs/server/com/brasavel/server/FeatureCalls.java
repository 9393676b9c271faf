/*
 * Part of the server stand-in (see StandInServer): what a watch's admin sets on it from the settings screens and
 * what its members read back: alarms, safe zones, class time and care time, location / motion / scene modes, the
 * step goal and counts, the watch's Wi-Fi networks. Values the holder list carries (frequency, isMoveRemind,
 * staticOpen, audioTypes, ...) go into Store.Watch.values under the names the app's HolderBean reads. The watch side
 * reports its step counts.
 */
package com.brasavel.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class FeatureCalls {
    /** the watch keeps at most this many alarms and Wi-Fi networks */
    private static final int MAX_ALARMS = 5;
    private static final int MAX_WIFI = 3;
    private static final String DAYS = "[01]{7}";
    private static final String HOURS = "([01][0-9]|2[0-4]):[0-5][0-9]";
    private static final String RANGE = HOURS + "-" + HOURS;

    /** watch id -> its alarms (as AlarmInfoBean reads them) */
    private final Map<Long, List<Map<String, Object>>> alarms = new HashMap<>();
    /** watch id -> its safe zones (SecurityZoneBean) */
    private final Map<Long, List<Map<String, Object>>> zones = new HashMap<>();
    /** watch id -> its Wi-Fi networks (WiFiInfo) */
    private final Map<Long, List<Map<String, Object>>> wifis = new HashMap<>();
    /** watch id -> day "yyyy-MM-dd" -> what the watch counted that day: steps, distance (m), calories */
    private final Map<Long, TreeMap<String, double[]>> steps = new HashMap<>();

    static void register(final StandInServer s) {
        new FeatureCalls().routes(s);
    }

    private void routes(final StandInServer s) {
        final Store st = s.store;

        // ---- alarms
        s.on("alarm/list", c -> sorted(listOf(alarms, watchOf(st, c))));
        s.on("alarm/create", c -> {
            List<Map<String, Object>> list = listOf(alarms, adminWatch(st, c));
            if (list.size() >= MAX_ALARMS) {
                throw new StandInServer.Fail("0", "the watch keeps at most " + MAX_ALARMS + " alarms");
            }
            Map<String, Object> alarm = new LinkedHashMap<>();
            alarm.put("alarmId", st.newId());
            setAlarm(alarm, c);
            list.add(alarm);
            Map<String, Object> id = new LinkedHashMap<>();
            id.put("alarmId", alarm.get("alarmId"));
            return id;
        });
        s.on("alarm/update", c -> {
            setAlarm(find(listOf(alarms, adminWatch(st, c)), "alarmId", c.getLong("alarmId")), c);
            return null;
        });
        s.on("alarm/status", c -> {
            find(listOf(alarms, adminWatch(st, c)), "alarmId", c.getLong("alarmId"))
                    .put("status", Boolean.parseBoolean(c.need("status")));
            return null;
        });
        s.on("alarm/delete", c -> {
            List<Map<String, Object>> list = listOf(alarms, adminWatch(st, c));
            list.remove(find(list, "alarmId", c.getLong("alarmId")));
            return null;
        });

        // ---- safe zones
        s.on("zone/list", c -> listOf(zones, watchOf(st, c)));
        s.on("zone/add", c -> {
            Map<String, Object> zone = new LinkedHashMap<>();
            zone.put("barrierId", String.valueOf(st.newId()));
            zone.put("open", 1);
            setZone(zone, c);
            listOf(zones, adminWatch(st, c)).add(zone);
            return zone.get("barrierId");
        });
        s.on("zone/update", c -> {
            Map<String, Object> zone = find(listOf(zones, adminWatch(st, c)), "barrierId", c.need("barrierId"));
            setZone(zone, c);
            return zone.get("barrierId");
        });
        s.on("zone/operate", c -> {
            String open = c.need("open");
            if (!open.matches("[01]")) {
                throw new StandInServer.Fail("0", "bad open");
            }
            find(listOf(zones, adminWatch(st, c)), "barrierId", c.need("barrierId")).put("open", Integer.parseInt(open));
            return null;
        });
        s.on("zone/delete", c -> {
            List<Map<String, Object>> list = listOf(zones, adminWatch(st, c));
            list.remove(find(list, "barrierId", c.need("barrierId")));
            return null;
        });

        // ---- class time (quiet in class) and care time; their on/off is also a device param (classTimeProtect,
        // concernTimeProtect)
        for (final String kind : new String[]{"classMode", "careTime"}) {
            // watch id -> the time range set (TimeRangeSetting)
            final Map<Long, Map<String, Object>> set = new HashMap<>();
            s.on(kind + "/get", c -> set.get(watchOf(st, c).id));
            s.on(kind + "/set", c -> {
                Store.Watch w = adminWatch(st, c);
                Map<String, Object> range = new LinkedHashMap<>();
                range.put("memberId", c.member.id);
                range.put("holderId", w.id);
                range.put("amSec", matching(c, "amSec", RANGE));
                range.put("pmSec", matching(c, "pmSec", RANGE));
                range.put("repeatExpression", matching(c, "repeatExpression", DAYS));
                if ("careTime".equals(kind)) {
                    range.put("frequency", (int) c.getLong("frequency"));
                }
                boolean on = Boolean.parseBoolean(c.need("status"));
                range.put("status", on);
                set.put(w.id, range);
                w.values.put("classMode".equals(kind) ? "classTimeProtect" : "concernTimeProtect", on);
                return null;
            });
        }

        // ---- location, motion and scene modes (the holder list and details carry them)
        s.on("holder/frequency", c -> {
            int frequency = (int) c.getLong("frequency");
            if (frequency < 0 || frequency > 4) {
                throw new StandInServer.Fail("0", "bad frequency");
            }
            adminWatch(st, c).values.put("frequency", frequency);
            return null;
        });
        s.on("holder/moveRemind", c -> {
            adminWatch(st, c).values.put("isMoveRemind", String.valueOf("1".equals(matching(c, "moveRemind", "[01]"))));
            return null;
        });
        s.on("holder/staticOpen", c -> {
            Store.Watch w = adminWatch(st, c);
            w.values.put("staticOpen", String.valueOf("1".equals(matching(c, "staticOpen", "[01]"))));
            w.values.put("startHours", matching(c, "startHours", HOURS));
            w.values.put("endHours", matching(c, "endHours", HOURS));
            return null;
        });
        // ---- steps: the goal the admin sets, the counts the watch reports
        s.on("sport/updateGoal", c -> {
            long goal = c.getLong("planValue");
            if (goal <= 0) {
                throw new StandInServer.Fail("0", "bad planValue");
            }
            adminWatch(st, c).values.put("planValue", goal);
            return null;
        });
        s.on("sport/goal", c -> goalOf(watchOf(st, c)));
        s.on("sport/count", c -> {
            Store.Watch w = watchOf(st, c);
            String from = c.need("fromDate");
            String to = c.need("toDate");
            if (from.isEmpty() && to.isEmpty()) { // the running total
                return count(w, daysOf(w));
            }
            if (from.compareTo(to) > 0) {
                throw new StandInServer.Fail("0", "fromDate after toDate");
            }
            return count(w, daysOf(w).subMap(from, true, to, true));
        });
        s.on("sport/data", c -> {
            Store.Watch w = watchOf(st, c);
            String day = c.need("currentDate");
            return count(w, daysOf(w).subMap(day, true, day, true));
        });
        s.on("sport/history", c -> {
            Store.Watch w = watchOf(st, c);
            String day = c.need("hisDate");
            return count(w, daysOf(w).subMap(day, true, day, true));
        });
        // the watch side: what the watch counted on a day so far (steps, metres walked, calories burnt)
        s.onOpen("watch/steps", c -> {
            Store.Watch w = st.watchByImeiOrCode(c.need("imei"));
            if (w == null) {
                throw new StandInServer.Fail("0", "unknown watch");
            }
            String day = matching(c, "date", "\\d{4}-\\d{2}-\\d{2}");
            daysOf(w).put(day, new double[]{c.getLong("steps"), c.getLong("distance"), number(c, "calory")});
            return null;
        });

        // ---- the watch's Wi-Fi networks
        s.on("wifi/list", c -> listOf(wifis, watchOf(st, c)));
        s.on("wifi/add", c -> {
            List<Map<String, Object>> list = listOf(wifis, adminWatch(st, c));
            String ssid = c.need("ssid").trim();
            if (ssid.isEmpty()) {
                throw new StandInServer.Fail("0", "no ssid");
            }
            if (list.size() >= MAX_WIFI) {
                throw new StandInServer.Fail("0", "the watch keeps at most " + MAX_WIFI + " networks");
            }
            for (Map<String, Object> wifi : list) {
                if (ssid.equals(wifi.get("ssid"))) {
                    throw new StandInServer.Fail("0", "the watch already has " + ssid);
                }
            }
            Map<String, Object> wifi = new LinkedHashMap<>();
            wifi.put("wifiId", st.newId());
            wifi.put("ssid", ssid);
            wifi.put("password", c.get("password") == null ? "" : c.get("password"));
            list.add(wifi);
            return wifi.get("wifiId");
        });
        s.on("wifi/update", c -> {
            Map<String, Object> wifi = find(listOf(wifis, adminWatch(st, c)), "wifiId", c.getLong("wifiId"));
            wifi.put("ssid", c.need("ssid").trim());
            wifi.put("password", c.get("password") == null ? "" : c.get("password"));
            return null;
        });
        s.on("wifi/delete", c -> {
            List<Map<String, Object>> list = listOf(wifis, adminWatch(st, c));
            list.remove(find(list, "wifiId", c.getLong("wifiId")));
            return null;
        });
    }

    private static void setAlarm(Map<String, Object> alarm, StandInServer.Call c) throws StandInServer.Fail {
        alarm.put("alarmName", c.need("alarmName"));
        alarm.put("alarmTime", c.getLong("alarmTime"));
        alarm.put("alarmTimeStr", matching(c, "alarmTimeStr", "([01][0-9]|2[0-3]):[0-5][0-9]"));
        alarm.put("repeatFlag", Integer.parseInt(matching(c, "repeatFlag", "[01]")));
        alarm.put("repeatExpression", matching(c, "repeatExpression", DAYS));
        alarm.put("status", Boolean.parseBoolean(c.need("status")));
    }

    private static void setZone(Map<String, Object> zone, StandInServer.Call c) throws StandInServer.Fail {
        double lat = number(c, "latitude");
        double lon = number(c, "longitude");
        double radius = number(c, "radius");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || radius <= 0) {
            throw new StandInServer.Fail("0", "bad zone");
        }
        zone.put("railName", c.need("railName"));
        zone.put("address", c.get("address"));
        zone.put("radius", radius);
        zone.put("latitude", lat);
        zone.put("longitude", lon);
        zone.put("weekTime", matching(c, "weekTime", DAYS));
        zone.put("startHours", matching(c, "startHours", HOURS));
        zone.put("endHours", matching(c, "endHours", HOURS));
    }

    /** One day's or several days' counts against the goal: the StepCount the app reads. */
    private static Map<String, Object> count(Store.Watch w, Map<String, double[]> days) {
        long stepCount = 0;
        long distance = 0;
        double calory = 0;
        for (double[] day : days.values()) {
            stepCount += (long) day[0];
            distance += (long) day[1];
            calory += day[2];
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("stepValue", stepCount);
        o.put("planValue", goalOf(w));
        o.put("distance", distance);
        o.put("calory", calory);
        return o;
    }

    private static long goalOf(Store.Watch w) {
        Object goal = w.values.get("planValue");
        return goal == null ? 0 : (Long) goal;
    }

    private TreeMap<String, double[]> daysOf(Store.Watch w) {
        TreeMap<String, double[]> days = steps.get(w.id);
        if (days == null) {
            days = new TreeMap<>();
            steps.put(w.id, days);
        }
        return days;
    }

    private static List<Map<String, Object>> listOf(Map<Long, List<Map<String, Object>>> lists, Store.Watch w) {
        List<Map<String, Object>> list = lists.get(w.id);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(w.id, list);
        }
        return list;
    }

    /** Alarms in the order of their time of day. */
    private static List<Map<String, Object>> sorted(List<Map<String, Object>> list) {
        List<Map<String, Object>> copy = new ArrayList<>(list);
        copy.sort((a, b) -> ((String) a.get("alarmTimeStr")).compareTo((String) b.get("alarmTimeStr")));
        return copy;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value)
            throws StandInServer.Fail {
        for (Map<String, Object> item : list) {
            if (value.equals(item.get(key))) {
                return item;
            }
        }
        throw new StandInServer.Fail("0", "no such " + key + ": " + value);
    }

    private static String matching(StandInServer.Call c, String key, String regex) throws StandInServer.Fail {
        String v = c.need(key);
        if (!v.matches(regex)) {
            throw new StandInServer.Fail("0", "bad " + key);
        }
        return v;
    }

    private static double number(StandInServer.Call c, String key) throws StandInServer.Fail {
        try {
            return Double.parseDouble(c.need(key));
        } catch (NumberFormatException e) {
            throw new StandInServer.Fail("0", "bad " + key);
        }
    }

    /** The watch named by holderId, which the calling member follows. */
    private static Store.Watch watchOf(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong("holderId"));
        if (w == null || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("0", "not a watch of this member");
        }
        return w;
    }

    /** The watch named by holderId, whose admin the calling member is. */
    private static Store.Watch adminWatch(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = watchOf(st, c);
        if (w.adminId != c.member.id) {
            throw new StandInServer.Fail("0", "only the watch's admin can do this");
        }
        return w;
    }
}
