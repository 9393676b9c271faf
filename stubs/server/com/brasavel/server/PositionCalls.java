/* Part of the server stand-in (see StandInServer): the watch's positions, locate requests and reverse geocoding. */
package com.brasavel.server;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PositionCalls {
    private static final Random RANDOM = new Random();
    /** the locate command of an SMS: "<location code>,u_sms_nowpos,<member's mobile>" */
    private static final Pattern NOWPOS = Pattern.compile("(\\d+),u_sms_nowpos,");

    /** watch id -> its reported positions, oldest first (as the app reads them: HolderPositionDto) */
    private final Map<Long, List<Map<String, Object>>> positions = new HashMap<>();
    /** watches asked to locate now; the next position they report is pushed to their members */
    private final Set<Long> locating = new HashSet<>();
    /** member id -> the location code last given to that member for SMS commands */
    private final Map<Long, String> locationCodes = new HashMap<>();

    static void register(final StandInServer s) {
        new PositionCalls().routes(s);
    }

    private void routes(final StandInServer s) {
        final Store st = s.store;
        // the positions of one day (or from the last one the app has): dept <= date < dest
        s.on("position/list", c -> {
            Store.Watch w = watchOf(st, c);
            String from = c.need("dept");
            String to = c.need("dest");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> p : positionsOf(w)) {
                String date = (String) p.get("date");
                if (date.compareTo(from) >= 0 && date.compareTo(to) < 0) {
                    list.add(p);
                }
            }
            return list;
        });
        // the home summary: the last position (steps are not kept here)
        s.on("position/main", c -> {
            Store.Watch w = watchOf(st, c);
            List<Map<String, Object>> list = positionsOf(w);
            return list.isEmpty() ? null : list.get(list.size() - 1);
        });
        // a watch that talks to the server is asked to locate now
        s.on("position/locate", c -> {
            locating.add(watchOf(st, c).id);
            return null;
        });
        // the code a member's SMS commands must carry
        s.on("holder/locationCode", c -> {
            String code = String.format("%04d", RANDOM.nextInt(10000));
            locationCodes.put(c.member.id, code);
            return code;
        });
        // reverse geocoding in the shape of Google's geocode JSON: ?latlng=lat,lon&language=..
        s.onOpen("geocode/json", c -> {
            Map<String, Object> reply = new LinkedHashMap<>();
            List<Map<String, Object>> results = new ArrayList<>();
            try {
                String[] latlng = c.need("latlng").split(",");
                double lat = Double.parseDouble(latlng[0]);
                double lon = Double.parseDouble(latlng[1]);
                if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("formatted_address", address(lat, lon));
                    results.add(result);
                }
            } catch (RuntimeException | StandInServer.Fail e) {
                // no result for a malformed point
            }
            reply.put("results", results);
            reply.put("status", results.isEmpty() ? "INVALID_REQUEST" : "OK");
            return new StandInServer.Raw(new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        });

        // the watch side: a fix (time, latitude, longitude, mode 0 GPS / 1 LBS / 2 Wi-Fi, battery %, accuracy m).
        // If the watch was asked to locate, the answer is the push its members' phones get (JPush extras), else null.
        s.onOpen("watch/position", c -> {
            Store.Watch w = st.watchByImeiOrCode(c.need("imei"));
            if (w == null) {
                throw new StandInServer.Fail("0", "unknown watch");
            }
            double lat = Double.parseDouble(c.need("lat"));
            double lon = Double.parseDouble(c.need("lon"));
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("holderId", w.id);
            p.put("latitude", lat);
            p.put("longitude", lon);
            p.put("date", c.need("time"));
            p.put("electric", Integer.parseInt(c.need("battery")));
            p.put("address", address(lat, lon));
            p.put("locationMode", c.need("mode"));
            p.put("radius", c.get("radius") == null ? 0 : Integer.parseInt(c.get("radius")));
            List<Map<String, Object>> list = positionsOf(w);
            list.add(p);
            Collections.sort(list, (a, b) -> ((String) a.get("date")).compareTo((String) b.get("date")));
            if (!locating.remove(w.id)) {
                return null;
            }
            Map<String, String> push = new LinkedHashMap<>();
            push.put("cmd", "12");
            push.put("holderId", String.valueOf(w.id));
            push.put("name", String.valueOf(w.values.get("holderName")));
            push.put("latitude", String.valueOf(lat));
            push.put("longitude", String.valueOf(lon));
            push.put("address", (String) p.get("address"));
            push.put("datatime", (String) p.get("date"));
            return push;
        });
        // the watch side: an SMS reaches the watch; a locate command with a code the server gave one of its
        // members makes it locate (its next position is pushed)
        s.onOpen("watch/smsLocate", c -> {
            Store.Watch w = st.watchByImeiOrCode(c.need("imei"));
            Matcher m = NOWPOS.matcher(c.need("text"));
            if (w == null || !m.find()) {
                throw new StandInServer.Fail("0", "not a command for this watch");
            }
            for (Long memberId : w.members.keySet()) {
                if (m.group(1).equals(locationCodes.get(memberId))) {
                    locating.add(w.id);
                    return null;
                }
            }
            throw new StandInServer.Fail("0", "wrong location code");
        });
    }

    /** The watch named by holderId, if the calling member follows it. */
    private static Store.Watch watchOf(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong("holderId"));
        if (w == null || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("0", "not a watch of this member");
        }
        return w;
    }

    private List<Map<String, Object>> positionsOf(Store.Watch w) {
        List<Map<String, Object>> list = positions.get(w.id);
        if (list == null) {
            list = new ArrayList<>();
            positions.put(w.id, list);
        }
        return list;
    }

    /**
     * The address of a point, worked out from its coordinates alone (there is no map data here): the point in
     * degrees, then, as the last part where Google puts the country, the quarter of the globe it lies in.
     */
    static String address(double lat, double lon) {
        return String.format(Locale.US, "%.4f %s %.4f %s, %s %s hemisphere", Math.abs(lat), lat < 0 ? "S" : "N",
                Math.abs(lon), lon < 0 ? "W" : "E", lat < 0 ? "Southern" : "Northern", lon < 0 ? "western" : "eastern");
    }
}
