/*
 * Part of the server stand-in (see StandInServer): adding a watch. By bind code (BIND_BABYWEI2); by IMEI as its
 * first member (registration code, the set-up SMS the watch answers with a verify code, BOUND_DEVICE) or as a
 * follower (APPLY_FOLLOW); then the child's profile (ADD_HOLDER_INFO). The watch side answers the set-up SMS.
 */
package com.brasavel.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

class AddWatchCalls {
    private static final Random RANDOM = new Random();

    static void register(final StandInServer s) {
        final Store st = s.store;
        // imei -> the registration code handed to the app for the set-up SMS
        final Map<String, String> registCodes = new HashMap<>();
        // imei -> the code the watch answered the set-up SMS with (the person reads it on the phone)
        final Map<String, String> verifyCodes = new HashMap<>();

        s.on("holder/hasAdmin", c -> {
            if (byImei(st, c.need("imei")).adminId == 0) {
                throw new StandInServer.Fail("0", "the watch has no admin yet");
            }
            return null;
        });
        s.on("holder/applyFollow", c -> {
            Store.Watch w = byImei(st, c.need("imei"));
            if (w.members.containsKey(c.member.id) || w.applicants.contains(c.member.id)) {
                throw new StandInServer.Fail("30002", "already following or applied");
            }
            w.applicants.add(c.member.id);
            // the request the admin answers (a system message for the admin); the reply is the admin's push
            return s.call("watch/message", "holderId", String.valueOf(w.id), "type", "4", "memberId",
                    String.valueOf(c.member.id));
        });
        s.on("holder/registCode", c -> {
            String imei = byImei(st, c.need("imei")).imei;
            registCodes.put(imei, String.format("%04d", RANDOM.nextInt(10000)));
            return registCodes.get(imei);
        });
        s.on("holder/serverUrl", c -> {
            Store.Watch w = byImei(st, c.need("imei"));
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("ip", ip());
            o.put("port", String.valueOf(StandInServer.PORT));
            o.put("channel", "0");
            o.put("channel_sms", w.values.containsKey("channelSms") ? w.values.get("channelSms") : "0");
            o.put("devicetype", w.deviceType);
            return o;
        });
        // the watch side: an SMS reaching the watch's SIM; the reply is the text the watch answers with
        s.onOpen("watch/sms", c -> {
            String[] f = c.need("text").replaceAll("^:(.*):【.*】$", "$1").split(",");
            if (f.length < 8 || !"u_sms_ip".equals(f[1])) {
                throw new StandInServer.Fail("0", "the watch does not know this command");
            }
            Store.Watch w = byImei(st, f[2]);
            if ((w.sim != null && !w.sim.equals(c.need("to"))) || !f[0].equals(registCodes.get(w.imei))
                    || !f[3].equals(ip())
                    || !f[4].equals(String.valueOf(StandInServer.PORT))) {
                throw new StandInServer.Fail("0", "the watch ignores the SMS");
            }
            w.sim = c.need("to");
            verifyCodes.put(w.imei, String.format("%06d", RANDOM.nextInt(1000000)));
            return verifyCodes.get(w.imei);
        });
        s.on("holder/bind", c -> {
            Store.Watch w = byImei(st, c.need("imei"));
            if (w.adminId != 0) {
                throw new StandInServer.Fail("30002", "the watch already has an admin");
            }
            if (!c.need("code").trim().equals(verifyCodes.get(w.imei))) {
                throw new StandInServer.Fail("20004", "wrong verification code");
            }
            verifyCodes.remove(w.imei);
            w.adminId = c.member.id;
            w.members.put(c.member.id, null);
            w.sim = c.need("sim");
            return w.id;
        });
        s.on("holder/bindCode", c -> {
            String code = c.need("bindCode");
            Store.Watch w = null;
            for (Store.Watch x : st.watches.values()) {
                if (code.equalsIgnoreCase(x.bindCode)) {
                    w = x;
                }
            }
            if (w == null) {
                throw new StandInServer.Fail("30001", "no watch has this bind code");
            }
            if (w.members.containsKey(c.member.id)) {
                throw new StandInServer.Fail("30002", "already following");
            }
            if (w.adminId == 0) {
                w.adminId = c.member.id;
            }
            w.members.put(c.member.id, null);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", w.id);
            o.put("deviceType", Integer.parseInt(w.deviceType));
            o.put("isAdmin", w.adminId == c.member.id);
            return o;
        });
        s.on("holder/add", c -> {
            Store.Watch w = st.watches.get(c.getLong("holderId"));
            if (w == null || !w.members.containsKey(c.member.id)) {
                throw new StandInServer.Fail("30001", "not a watch of this member");
            }
            w.values.put("holderName", c.need("name"));
            for (String key : new String[]{"gender", "birthday", "height", "weight", "grade"}) {
                if (c.get(key) != null) {
                    w.values.put(key, c.get(key).trim());
                }
            }
            if (c.get("sim") != null && !c.get("sim").isEmpty()) {
                w.sim = c.get("sim");
            }
            w.members.put(c.member.id, c.get("relation"));
            if (c.files.containsKey("file")) {
                String name = "avatar_" + w.id + "_" + st.newId() + ".jpg";
                st.files.put(name, c.files.get("file"));
                w.values.put("avatar", name);
                w.values.put("fullAvatar", StandInServer.HOST + "file/" + name);
            }
            return null;
        });
    }

    /** The address of this server that the set-up SMS gives the watch. */
    private static String ip() {
        return StandInServer.HOST.replaceAll("^\\w+://([^:/]+).*", "$1");
    }

    static Store.Watch byImei(Store st, String imei) throws StandInServer.Fail {
        for (Store.Watch w : st.watches.values()) {
            if (imei.equals(w.imei)) {
                return w;
            }
        }
        throw new StandInServer.Fail("30001", "no watch has this IMEI");
    }
}
