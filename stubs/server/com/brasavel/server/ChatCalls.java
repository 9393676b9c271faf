/* Part of the server stand-in (see StandInServer): the chat between members and a watch, file upload and download. */
package com.brasavel.server;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

class ChatCalls {
    /** One chat message as the server keeps it: from a member to the watch, or from the watch to its members. */
    static class Message {
        long id;
        long watchId;
        long memberId;
        boolean fromWatch;
        int msgType;
        String msg;
        String url;
        long msgTime;
    }

    static void register(final StandInServer s) {
        final Store st = s.store;
        final List<Message> chat = new ArrayList<>();
        s.on("chat/list", c -> list(chat, watchOf(st, c, "holderId"), c.get("messageId"), c.get("rows")));
        s.on("chat/list2", c -> list(chat, watchOf(st, c, "friendId"), c.get("messageId"), null));
        s.on("chat/send", c -> send(st, chat, c, watchOf(st, c, "holderId")));
        s.on("chat/send2", c -> send(st, chat, c, watchOf(st, c, "friendId")));
        s.on("file/uploadToken", c -> UUID.randomUUID().toString());
        // the app's uploads carry its own token and no session; the reply is plain JSON with the file's URL
        s.onOpen("file/upload", c -> {
            c.need("token");
            byte[] data = c.files.get("file");
            if (data == null) {
                throw new StandInServer.Fail("0", "missing file");
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("file", keep(st, c.fileNames.get("file"), data));
            return new StandInServer.Raw(new Gson().toJson(o).getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        });
        // a stored file, "file/<name>"; one that is not there is an HTTP error
        s.onOpen("file/*", c -> {
            byte[] data = st.files.get(c.need("name"));
            if (data == null) {
                throw new IllegalStateException("no such file: " + c.get("name"));
            }
            return new StandInServer.Raw(data, "application/octet-stream");
        });
        // the watch side: the watch sends its members a message. Voice (1, 3) lasts `seconds`; a picture (6) is
        // taken; an alarm (4 SOS, 8 out of zone, 10 power off) is at latitude/longitude/address; other types
        // carry `msg`. The reply is the push the members' phones get for it.
        s.onOpen("watch/chat/send", c -> {
            Store.Watch w = st.watches.get(c.getLong("holderId"));
            Message m = new Message();
            m.id = st.newId();
            m.watchId = w.id;
            m.fromWatch = true;
            m.msgType = (int) c.getLong("msgType");
            m.msg = c.get("msg");
            m.msgTime = System.currentTimeMillis();
            if (m.msgType == 1 || m.msgType == 3) {
                m.url = keep(st, w.imei + ".amr", amr((int) c.getLong("seconds")));
                m.msg = m.url.substring(m.url.lastIndexOf('/') + 1);
            } else if (m.msgType == 6) {
                m.url = keep(st, w.imei + ".jpg", picture());
            } else if (m.msgType == 4 || m.msgType == 8 || m.msgType == 10) {
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("latitude", Double.parseDouble(c.need("latitude")));
                detail.put("longitude", Double.parseDouble(c.need("longitude")));
                detail.put("reportTime", m.msgTime);
                detail.put("address", c.need("address"));
                detail.put("target", false);
                m.msg = new Gson().toJson(detail);
            }
            chat.add(m);
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("cmd", 2);
            push.put("holderId", w.id);
            push.put("name", w.values.get("holderName"));
            return push;
        });
        // the watch side: what the watch has received from its members, oldest first
        s.onOpen("watch/chat/received", c -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Message m : chat) {
                if (!m.fromWatch && m.watchId == c.getLong("holderId")) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("memberId", m.memberId);
                    o.put("msgType", m.msgType);
                    o.put("msg", m.msg);
                    o.put("msgTime", m.msgTime);
                    list.add(o);
                }
            }
            return list;
        });
    }

    /** The watch named by the parameter, if the calling member is one of its members. */
    private static Store.Watch watchOf(Store st, StandInServer.Call c, String key) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong(key));
        if (w == null || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("0", "not a watch of this member");
        }
        return w;
    }

    /** The watch's messages to its members after the given message id, as the app's ChatMsgBean reads them. */
    private static List<Map<String, Object>> list(List<Message> chat, Store.Watch w, String after, String rows) {
        long from = after == null || after.isEmpty() ? 0 : Long.parseLong(after);
        int max = rows == null ? Integer.MAX_VALUE : Integer.parseInt(rows);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : chat) {
            if (m.fromWatch && m.watchId == w.id && m.id > from && list.size() < max) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("messageId", m.id);
                o.put("msgType", m.msgType);
                o.put("msg", m.msg);
                o.put("url", m.url);
                o.put("msgTime", m.msgTime);
                list.add(o);
            }
        }
        return list;
    }

    private static Map<String, Object> send(Store st, List<Message> chat, StandInServer.Call c, Store.Watch w)
            throws StandInServer.Fail {
        Message m = new Message();
        m.id = st.newId();
        m.watchId = w.id;
        m.memberId = c.getLong("memberId");
        m.msgType = (int) c.getLong("msgType");
        m.msg = c.need("msg");
        m.msgTime = c.getLong("msgTime");
        chat.add(m);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("msgId", m.id);
        return o;
    }

    /** Stores a file under a new name and gives its URL. */
    private static String keep(Store st, String name, byte[] data) {
        return st.keepFile(st.newId() + "_" + name, data);
    }

    /** An AMR-NB file (12.2 kbit/s frames of silence, 50 a second). */
    static byte[] amr(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, 6);
        for (int i = 0; i < seconds * 50; i++) {
            out.write(0x3C);
            out.write(new byte[31], 0, 31);
        }
        return out.toByteArray();
    }

    private static byte[] picture() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x4C, 0xAF, 0x50));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
