/*
 * Part of the server stand-in (see StandInServer): a watch's profile, its device settings, its time zone, its QR code,
 * and leaving a watch (unbind by its admin, unfollow by a member). What is set goes into Store.Watch.values under the
 * names the app's HolderBean reads, so the holder list shows it too.
 */
package com.brasavel.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class WatchCalls {
    /** The zones the server offers; each is shown as its city with its offset from GMT. */
    static final String[] ZONES = {"Pacific/Midway", "Pacific/Honolulu", "America/Anchorage", "America/Los_Angeles",
            "America/Denver", "America/Chicago", "America/New_York", "America/Caracas", "America/Sao_Paulo",
            "Atlantic/South_Georgia", "Atlantic/Azores", "Europe/London", "Europe/Paris", "Europe/Athens",
            "Europe/Moscow", "Asia/Dubai", "Asia/Karachi", "Asia/Dhaka", "Asia/Bangkok", "Asia/Shanghai",
            "Asia/Tokyo", "Australia/Sydney", "Pacific/Noumea", "Pacific/Auckland"};

    /** SET_DEVICE_PARAM's itemFlag 0..5, as the names GET_DEVICE_PARAMS answers with (HolderSetting). */
    private static final String[] PARAMS = {"answer", "callLocation", "electricProtect", "powerOffLocation",
            "refusePhone", "deviceOffAlarm"};

    static void register(final StandInServer s) {
        final Store st = s.store;
        s.on("holder/detail", c -> {
            Store.Watch w = watchOf(st, c, "holderId");
            Map<String, Object> o = new LinkedHashMap<>(w.values);
            o.remove("holderName");
            o.put("holderId", w.id);
            o.put("monitorId", c.member.id);
            o.put("isAdmin", w.adminId == c.member.id);
            o.put("name", w.values.get("holderName"));
            o.put("relation", w.members.get(c.member.id));
            o.put("sim", w.sim);
            o.put("imei", w.imei);
            o.put("deviceType", w.deviceType);
            return o;
        });
        s.on("holder/update", c -> {
            Store.Watch w = watchOf(st, c, "id");
            if (c.get("relation") != null) {
                w.members.put(c.member.id, c.get("relation"));
            }
            // the rest of the profile is the admin's; a member's copy of it is not taken
            if (w.adminId != c.member.id) {
                return "";
            }
            String[][] names = {{"name", "holderName"}, {"gender", "gender"}, {"birthday", "birthday"},
                    {"height", "height"}, {"weight", "weight"}, {"grade", "grade"}};
            for (String[] n : names) {
                if (c.get(n[0]) != null) {
                    w.values.put(n[1], c.get(n[0]));
                }
            }
            if (c.get("freq") != null) {
                w.values.put("frequency", (int) c.getLong("freq"));
            }
            if (c.get("sim") != null) {
                w.sim = c.get("sim");
            }
            byte[] file = c.files.get("file");
            if (file == null) {
                return "";
            }
            String name = "avatar_" + w.id + "_" + st.newId() + ".jpg";
            String url = st.keepFile(name, file);
            w.values.put("avatar", name);
            w.values.put("fullAvatar", url);
            return url;
        });
        s.on("holder/params", c -> {
            Store.Watch w = watchOf(st, c, "holderId");
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("holderId", w.id);
            // the holder's own field: answer 0 is auto answer (HolderBean.isAutoAnswer)
            o.put("answer", !Integer.valueOf(1).equals(w.values.get("answer")));
            for (int i = 1; i < PARAMS.length; i++) {
                o.put(PARAMS[i], Boolean.TRUE.equals(w.values.get(PARAMS[i])));
            }
            o.put("classTimeProtect", Boolean.TRUE.equals(w.values.get("classTimeProtect")));
            o.put("concernTimeProtect", Boolean.TRUE.equals(w.values.get("concernTimeProtect")));
            o.put("timeZone", w.values.get("timeZone"));
            return o;
        });
        s.on("holder/setParam", c -> {
            Store.Watch w = adminWatch(st, c);
            int flag = (int) c.getLong("itemFlag");
            if (flag < 0 || flag >= PARAMS.length) {
                throw new StandInServer.Fail("0", "bad itemFlag");
            }
            boolean on = Boolean.parseBoolean(c.need("itemVal"));
            w.values.put(PARAMS[flag], flag == 0 ? (Object) (on ? 0 : 1) : (Object) on);
            return null;
        });
        s.on("holder/timeZoneList", c -> {
            watchOf(st, c, "holderId");
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : ZONES) {
                Map<String, Object> z = new LinkedHashMap<>();
                z.put("name", id.substring(id.indexOf('/') + 1).replace('_', ' '));
                z.put("gmt", gmt(id));
                list.add(z);
            }
            return list;
        });
        s.on("holder/timeZone", c -> {
            adminWatch(st, c).values.put("timeZone", c.need("timeZone"));
            return null;
        });
        s.on("holder/audioType", c -> {
            adminWatch(st, c).values.put("audioTypes", c.need("audioTypes"));
            return null;
        });
        s.on("holder/qrCode", c -> {
            Store.Watch w = watchOf(st, c, "holderId");
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("imei", w.imei);
            o.put("bindCode", w.bindCode);
            return o;
        });
        s.on("holder/cancelFollow", c -> {
            Store.Watch w = watchOf(st, c, "holderId");
            if (w.adminId == c.member.id) {
                throw new StandInServer.Fail("0", "the admin unbinds the watch");
            }
            w.members.remove(c.member.id);
            return null;
        });
        s.on("holder/unbind", c -> {
            Store.Watch w = adminWatch(st, c);
            if (!w.imei.equals(c.need("imei"))) {
                throw new StandInServer.Fail("0", "imei does not match");
            }
            w.members.clear();
            w.adminId = 0;
            return null;
        });
    }

    /** The watch the call names, which the calling member must have in their list. */
    static Store.Watch watchOf(Store st, StandInServer.Call c, String key) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong(key));
        if (w == null || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("0", "no such watch");
        }
        return w;
    }

    private static Store.Watch adminWatch(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = watchOf(st, c, "holderId");
        if (w.adminId != c.member.id) {
            throw new StandInServer.Fail("0", "only the watch's admin can do this");
        }
        return w;
    }

    /** "GMT+08:00" for the zone's standard offset. */
    static String gmt(String zoneId) {
        int minutes = TimeZone.getTimeZone(zoneId).getRawOffset() / 60000;
        return String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
