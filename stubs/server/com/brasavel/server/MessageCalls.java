/*
 * Part of the server stand-in (see StandInServer): the messages of a watch (the push list and the system list), their
 * deletion, answering a follow request, the files messages carry, and the watch side that adds a message and hands
 * back the push the push service would deliver for it.
 */
package com.brasavel.server;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageCalls {
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /** One message: the row as the app's PushMessageData reads it, the watch and the member it is for (0: all). */
    static class Msg {
        final Map<String, Object> row = new LinkedHashMap<>();
        long watchId;
        long toMember;

        boolean isPush() {
            return Integer.valueOf(1).equals(row.get("ispush"));
        }

        long id() {
            return (Long) row.get("messageId");
        }
    }

    static void register(final StandInServer s) {
        final Store st = s.store;
        final List<Msg> messages = new ArrayList<>();
        s.on("message/push", c -> {
            Store.Watch w = watchOf(st, c, c.getLong("holderId"));
            String from = c.need("dept");
            String to = c.need("dest");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Msg m : messages) {
                String date = (String) m.row.get("date");
                if (m.watchId == w.id && m.isPush() && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                    list.add(0, m.row);
                }
            }
            int first = (int) c.getLong("first");
            return new ArrayList<>(list.subList(Math.min(first, list.size()),
                    Math.min(first + (int) c.getLong("count"), list.size())));
        });
        s.on("message/system", c -> {
            Store.Watch w = watchOf(st, c, c.getLong("holderId"));
            long memberId = c.getLong("memberId");
            String from = new SimpleDateFormat(TIME).format(
                    new Date(System.currentTimeMillis() - c.getLong("day") * 24 * 3600 * 1000));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Msg m : messages) {
                if (m.watchId == w.id && !m.isPush() && (m.toMember == 0 || m.toMember == memberId)
                        && ((String) m.row.get("date")).compareTo(from) >= 0) {
                    list.add(0, m.row);
                }
            }
            return list;
        });
        s.on("message/deletePush", c -> {
            messages.remove(message(st, messages, c, true));
            return null;
        });
        s.on("message/deleteSystem", c -> {
            messages.remove(message(st, messages, c, false));
            return null;
        });
        // the watch's admin answers a follow request: the member follows the watch, or not
        StandInServer.Route pass = c -> {
            Msg m = followRequest(st, messages, c);
            Store.Watch w = st.watches.get(m.watchId);
            if (!w.imei.equals(c.need("imei")) || c.getLong("memberId") != (Long) m.row.get("memberId")) {
                throw new StandInServer.Fail("0", "not this request");
            }
            w.members.put(c.getLong("memberId"), "");
            w.applicants.remove(m.row.get("memberId"));
            m.row.put("state", 1);
            return null;
        };
        s.on("holder/passApply", pass);
        s.on("holder/agreeApply", pass);
        s.on("holder/refuseApply", c -> {
            Msg m = followRequest(st, messages, c);
            m.row.put("state", -1);
            st.watches.get(m.watchId).applicants.remove(m.row.get("memberId"));
            return null;
        });
        // the watch side: the watch (or the server for it) raises a message: 12 position, 14 SOS, 17 low battery,
        // 4 follow request (memberId: who asks), 52 photo, 13 voice record (content: the file, Base64). The reply
        // is the push the push service delivers to the app: the extras of its custom-message broadcast.
        s.onOpen("watch/message", c -> {
            Store.Watch w = st.watches.get(c.getLong("holderId"));
            int type = (int) c.getLong("type");
            Msg m = new Msg();
            m.watchId = w.id;
            String now = new SimpleDateFormat(TIME).format(new Date());
            Map<String, Object> r = m.row;
            r.put("messageId", st.newId());
            r.put("holderId", w.id);
            r.put("type", type);
            r.put("date", now);
            r.put("datatime", now);
            r.put("name", w.values.get("holderName"));
            r.put("imei", w.imei);
            r.put("sim", w.sim);
            r.put("isRead", 0);
            r.put("ispush", 1);
            r.put("state", 0);
            for (String key : new String[]{"latitude", "longitude", "address", "msg"}) {
                if (c.get(key) != null) {
                    r.put(key, c.get(key));
                }
            }
            Map<String, String> extras = new LinkedHashMap<>();
            if (type == 4) {
                Store.Member asks = st.memberById(c.getLong("memberId"));
                Store.Member admin = st.memberById(w.adminId);
                r.put("ispush", 0);
                r.put("memberId", asks.id);
                r.put("memberMobile", asks.account);
                r.put("adminId", admin.id);
                r.put("adminMobile", admin.account);
                m.toMember = admin.id;
                extras.put("frmobile", asks.account);
                extras.put("tomobile", admin.account);
            }
            if (c.get("content") != null) {
                String file = w.imei + "_" + r.get("messageId") + (type == 13 ? ".amr" : ".jpg");
                String url = st.keepFile(file, Base64.getDecoder().decode(c.get("content")));
                r.put("tapeurl", file);
                r.put("fullTapUrl", url);
                extras.put("tapeurl", file);
                extras.put("fullTtapUrl", url);
            }
            messages.add(m);
            extras.put("cmd", String.valueOf(type));
            extras.put("holderId", String.valueOf(w.id));
            extras.put("logMessageId", String.valueOf(r.get("messageId")));
            extras.put("ispush", "1");
            extras.put("datatime", now);
            for (String key : new String[]{"name", "sim", "latitude", "longitude", "address", "msg"}) {
                if (r.get(key) != null) {
                    extras.put(key, String.valueOf(r.get(key)));
                }
            }
            Map<String, String> push = new LinkedHashMap<>();
            push.put("cn.jpush.android.TITLE", String.valueOf(r.get("name")));
            push.put("cn.jpush.android.MESSAGE", r.get("msg") != null ? (String) r.get("msg") : "");
            push.put("cn.jpush.android.EXTRA", new Gson().toJson(extras));
            return push;
        });
        // the watch side: the messages the server still keeps for a watch (what a person would see on another phone)
        s.onOpen("watch/messages", c -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Msg m : messages) {
                if (m.watchId == c.getLong("holderId")) {
                    list.add(m.row);
                }
            }
            return list;
        });
    }

    /** The watch of a call, which the calling member must follow. */
    private static Store.Watch watchOf(Store st, StandInServer.Call c, long holderId) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(holderId);
        if (w == null || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("0", "not a watch of this member");
        }
        return w;
    }

    /** The message a call names, of the list it must be in, on a watch the member follows. */
    private static Msg message(Store st, List<Msg> messages, StandInServer.Call c, boolean push)
            throws StandInServer.Fail {
        long id = c.getLong("messageId");
        for (Msg m : messages) {
            if (m.id() == id && m.isPush() == push) {
                watchOf(st, c, m.watchId);
                return m;
            }
        }
        throw new StandInServer.Fail("0", "no such message");
    }

    /** A follow request not yet answered, which only the watch's admin answers. */
    private static Msg followRequest(Store st, List<Msg> messages, StandInServer.Call c) throws StandInServer.Fail {
        Msg m = message(st, messages, c, false);
        if (!Integer.valueOf(4).equals(m.row.get("type")) || !Integer.valueOf(0).equals(m.row.get("state"))
                || st.watches.get(m.watchId).adminId != c.member.id) {
            throw new StandInServer.Fail("0", "no follow request to answer");
        }
        return m;
    }
}
