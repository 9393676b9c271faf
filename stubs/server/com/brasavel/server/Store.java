/* Part of the server stand-in (see StandInServer): what it keeps in memory, shared by the area classes. */
package com.brasavel.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    /** A member's account; `account` is the form the app sends (an e-mail's "@" as "$"). */
    public static class Member {
        public long id;
        public String account;
        public String password;
        public String nickName;
        public String tel;
        public String avatar = "";
        public String gender = "";
    }

    /** A watch: what the watch side made known, its members and every value the app sets on it. */
    public static class Watch {
        public long id;
        public String imei;
        public String bindCode;
        public String deviceType;
        public String sim;
        public long adminId;
        /** member id -> relation (and admin flag through adminId) */
        public final Map<Long, String> members = new LinkedHashMap<>();
        /** members who applied to follow the watch (APPLY_FOLLOW), waiting for the admin */
        public final List<Long> applicants = new ArrayList<>();
        /** profile and settings, by the names the app sends and reads */
        public final Map<String, Object> values = new LinkedHashMap<>();
    }

    public final Map<String, Member> accounts = new LinkedHashMap<>();
    public final Map<String, Member> tokens = new HashMap<>();
    /** account -> the check code last sent to it (what the person reads in the SMS or mail) */
    public final Map<String, String> checkCodes = new HashMap<>();
    public final Map<Long, Watch> watches = new LinkedHashMap<>();
    /** uploaded and served files, by name */
    public final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1000;

    /** Keeps a file, served at "file/NAME" (the file host login names); returns its URL. */
    public String keepFile(String name, byte[] data) {
        files.put(name, data);
        return StandInServer.HOST + "file/" + name;
    }

    public long newId() {
        return ++nextId;
    }

    public Member memberById(long id) {
        for (Member m : accounts.values()) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    public Watch watchByImeiOrCode(String code) {
        for (Watch w : watches.values()) {
            if (code.equals(w.imei) || code.equals(w.bindCode)) {
                return w;
            }
        }
        return null;
    }

    public List<Watch> watchesOf(Member m) {
        List<Watch> list = new ArrayList<>();
        for (Watch w : watches.values()) {
            if (w.members.containsKey(m.id)) {
                list.add(w);
            }
        }
        return list;
    }
}
