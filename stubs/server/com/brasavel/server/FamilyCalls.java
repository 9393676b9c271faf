/*
 * Part of the server stand-in (see StandInServer): a watch's phone book (its members, family and SOS numbers,
 * contacts), inviting and removing followers, and the friends a watch has made with other watches.
 */
package com.brasavel.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class FamilyCalls {
    /**
     * One entry of a watch's phone book. A member of the watch has one (origin 1 the admin, 2 a follower); a number
     * or contact the admin added has origin 0. sort 1 or 2 is the SOS key the number is on, 0 none.
     */
    static class Entry {
        long id;
        long memberId;
        int origin;
        int type;
        String name;
        String mobile;
        String email = "";
        int photoFlag;
        String photoUrl;
        int sort;
        String relation;
    }

    /** A friend one watch has made: the other watch by its IM id (its IMEI), with the name it is shown by. */
    static class Friend {
        String imFriendID;
        String nick;
        String mobile;
        int photoFlag;
    }

    /** Watches of the first generation, set by SMS from their members' phones: they know members by number. */
    private static final List<String> BY_SMS = Arrays.asList("1", "2", "3", "4", "6");

    static void register(final StandInServer s) {
        final Store st = s.store;
        final Map<Long, List<Entry>> books = new HashMap<>();
        final Map<Long, List<String>> invited = new HashMap<>();
        final Map<Long, List<String>> soses = new HashMap<>();
        final Map<String, List<Friend>> friends = new HashMap<>();

        // members of a first-generation watch
        s.on("follow/list", c -> {
            Store.Watch w = watch(st, c);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<Long, String> e : w.members.entrySet()) {
                Store.Member m = st.memberById(e.getKey());
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("nickName", m.nickName);
                o.put("mobile", m.account);
                o.put("isAdmin", w.adminId == m.id);
                o.put("relation", e.getValue());
                list.add(o);
            }
            return list;
        });
        // the family numbers: those added, and on a watch set by SMS its members' numbers too
        s.on("sos/numbers", c -> {
            Store.Watch w = watch(st, c);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Entry e : book(st, books, w)) {
                if (e.origin == 0 || BY_SMS.contains(w.deviceType)) {
                    list.add(reply(e));
                }
            }
            return list;
        });
        // the members and contacts of later watches: the whole phone book
        s.on("follow/members", c -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Entry e : book(st, books, watch(st, c))) {
                list.add(reply(e));
            }
            return list;
        });
        s.on("sos/addNumber", c -> {
            Store.Watch w = adminWatch(st, c);
            Entry e = new Entry();
            e.type = 1;
            e.name = c.need("name");
            e.mobile = c.need("mobile");
            add(st, books, w, e);
            return null;
        });
        s.on("follow/addMember", c -> {
            Store.Watch w = adminWatch(st, c);
            Entry e = new Entry();
            e.type = (int) c.getLong("type");
            e.name = c.need("name");
            e.mobile = c.need("mobile");
            e.email = c.need("email");
            e.photoFlag = (int) c.getLong("photoFlag");
            e.photoUrl = photo(st, c);
            add(st, books, w, e);
            return null;
        });
        s.on("follow/updateMember", c -> {
            Store.Watch w = adminWatch(st, c);
            Entry e = entry(st, books, c.getLong("familyNumberId"));
            if (e == null || !book(st, books, w).contains(e)) {
                throw new StandInServer.Fail("0", "no such member");
            }
            e.name = c.need("name");
            e.mobile = c.need("mobile");
            e.photoFlag = (int) c.getLong("photoFlag");
            if (c.files.containsKey("file")) {
                e.photoUrl = photo(st, c);
            }
            return null;
        });
        s.on("sos/editAdmin", c -> {
            Store.Watch w = adminWatch(st, c);
            for (Entry e : book(st, books, w)) {
                if (e.mobile.equals(c.need("oldMobile"))) {
                    e.name = c.need("newName");
                    e.mobile = c.need("newMobile");
                    return null;
                }
            }
            throw new StandInServer.Fail("0", "no such number");
        });
        StandInServer.Route delete = c -> {
            Entry e = entry(st, books, c.getLong("familyNumberId"));
            Store.Watch w = e == null ? null : adminWatch(st, c, watchOf(books, e));
            if (w == null || e.origin == 1) {
                throw new StandInServer.Fail("0", "the number can't be deleted");
            }
            w.members.remove(e.memberId);
            books.get(w.id).remove(e);
            return null;
        };
        s.on("sos/deleteNumber", delete);
        s.on("follow/deleteMember", delete);
        // puts the number on SOS key 1 or 2; the number that was on that key leaves it
        s.on("sos/setIndex", c -> {
            Entry e = entry(st, books, c.getLong("familyNumberId"));
            if (e == null) {
                throw new StandInServer.Fail("0", "no such number");
            }
            Store.Watch w = adminWatch(st, c, watchOf(books, e));
            int sort = (int) c.getLong("sort");
            for (Entry other : book(st, books, w)) {
                if (other.sort == sort) {
                    other.sort = 0;
                }
            }
            e.sort = sort;
            return null;
        });
        // the admin removes a follower, named by account or phone number
        s.on("follow/delete", c -> {
            Store.Watch w = adminWatch(st, c);
            String mobile = c.need("mobile");
            for (Long id : w.members.keySet()) {
                Store.Member m = st.memberById(id);
                if (id != w.adminId && (mobile.equals(m.account) || mobile.equals(m.tel))) {
                    w.members.remove(id);
                    return null;
                }
            }
            throw new StandInServer.Fail("0", "not a follower of this watch");
        });
        // an invitation to follow the watch, for a registered account that doesn't follow it yet
        s.on("holder/invite", c -> {
            Store.Watch w = adminWatch(st, c);
            Store.Member m = st.accounts.get(c.need("mobile"));
            if (m == null) {
                throw new StandInServer.Fail("20002", "account not registered");
            }
            List<String> list = invited.computeIfAbsent(w.id, k -> new ArrayList<>());
            if (w.members.containsKey(m.id) || list.contains(m.account)) {
                throw new StandInServer.Fail("30002", "already invited");
            }
            list.add(m.account);
            return null;
        });
        // "1": the watch has an admin (one applies to follow it); "0": it has none (it is bound by its number)
        // the SOS keys set in one go ("a,b,c") and read back
        s.on("sos/set", c -> {
            Store.Watch w = adminWatch(st, c);
            List<String> list = new ArrayList<>();
            for (String n : c.need("soses").split(",", -1)) {
                list.add(n);
            }
            soses.put(w.id, list);
            return null;
        });
        s.on("sos/list", c -> {
            Store.Watch w = watch(st, c);
            return soses.containsKey(w.id) ? soses.get(w.id) : new ArrayList<String>();
        });
        s.on("friend/list", c -> {
            Store.Watch w = watch(st, c);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Friend f : friendsOf(friends, w.imei)) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("imUserID", w.imei);
                o.put("imFriendID", f.imFriendID);
                o.put("nick", f.nick);
                o.put("mobile", f.mobile);
                o.put("photoFlag", f.photoFlag);
                list.add(o);
            }
            return list;
        });
        s.on("friend/update", c -> {
            Friend f = friend(st, friends, c);
            f.nick = c.need("nick");
            f.photoFlag = (int) c.getLong("photoFlag");
            return null;
        });
        // a friendship ends for both watches
        s.on("friend/delete", c -> {
            Friend f = friend(st, friends, c);
            friendsOf(friends, c.need("imUserID")).remove(f);
            Iterator<Friend> back = friendsOf(friends, f.imFriendID).iterator();
            while (back.hasNext()) {
                if (back.next().imFriendID.equals(c.need("imUserID"))) {
                    back.remove();
                }
            }
            return null;
        });
        // the watch side: two watches meet and become friends, each shown to the other by its name and number
        s.onOpen("watch/friend/add", c -> {
            Store.Watch a = st.watches.get(c.getLong("holderId"));
            Store.Watch b = st.watches.get(c.getLong("friendId"));
            friendsOf(friends, a.imei).add(newFriend(b));
            friendsOf(friends, b.imei).add(newFriend(a));
            return null;
        });
    }

    /** The watch's phone book, with an entry for each of its members as they are now. */
    private static List<Entry> book(Store st, Map<Long, List<Entry>> books, Store.Watch w) {
        List<Entry> list = books.computeIfAbsent(w.id, k -> new ArrayList<>());
        Iterator<Entry> it = list.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.memberId != 0 && !w.members.containsKey(e.memberId)) {
                it.remove();
            }
        }
        for (Map.Entry<Long, String> m : w.members.entrySet()) {
            Entry e = null;
            for (Entry x : list) {
                if (x.memberId == m.getKey()) {
                    e = x;
                }
            }
            if (e == null) {
                Store.Member member = st.memberById(m.getKey());
                e = new Entry();
                e.id = st.newId();
                e.memberId = member.id;
                e.name = member.nickName;
                e.mobile = member.tel;
                e.email = member.account;
                list.add(e);
            }
            e.origin = e.memberId == w.adminId ? 1 : 2;
            e.relation = m.getValue();
        }
        return list;
    }

    private static void add(Store st, Map<Long, List<Entry>> books, Store.Watch w, Entry e) {
        e.id = st.newId();
        book(st, books, w).add(e);
    }

    private static Map<String, Object> reply(Entry e) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("familyNumberId", e.id);
        o.put("type", e.type);
        o.put("name", e.name);
        o.put("mobile", e.mobile);
        o.put("email", e.email);
        o.put("photoFlag", e.photoFlag);
        o.put("photoUrl", e.photoUrl);
        o.put("origin", e.origin);
        o.put("sort", e.sort);
        o.put("relation", e.relation);
        return o;
    }

    private static Entry entry(Store st, Map<Long, List<Entry>> books, long id) {
        for (Map.Entry<Long, List<Entry>> b : books.entrySet()) {
            for (Entry e : book(st, books, st.watches.get(b.getKey()))) {
                if (e.id == id) {
                    return e;
                }
            }
        }
        return null;
    }

    private static long watchOf(Map<Long, List<Entry>> books, Entry e) {
        for (Map.Entry<Long, List<Entry>> b : books.entrySet()) {
            if (b.getValue().contains(e)) {
                return b.getKey();
            }
        }
        return 0;
    }

    /** The picture sent with the call, stored and served; none when no file was sent. */
    private static String photo(Store st, StandInServer.Call c) {
        byte[] data = c.files.get("file");
        if (data == null) {
            return null;
        }
        String name = st.newId() + "_" + c.fileNames.get("file");
        st.files.put(name, data);
        return StandInServer.HOST + "file/" + name;
    }

    /** The watch of the call's holderId, if the calling member is one of its members. */
    private static Store.Watch watch(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong("holderId"));
        if (w == null || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("0", "not a watch of this member");
        }
        return w;
    }

    private static Store.Watch adminWatch(Store st, StandInServer.Call c) throws StandInServer.Fail {
        return adminWatch(st, c, c.getLong("holderId"));
    }

    /** Only the watch's admin changes its phone book, followers and friends. */
    private static Store.Watch adminWatch(Store st, StandInServer.Call c, long id) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(id);
        if (w == null || w.adminId != c.member.id) {
            throw new StandInServer.Fail("0", "only the watch's admin can do this");
        }
        return w;
    }

    private static List<Friend> friendsOf(Map<String, List<Friend>> friends, String imei) {
        return friends.computeIfAbsent(imei, k -> new ArrayList<>());
    }

    /** The friend named by imUserID (a watch of the calling admin) and imFriendID. */
    private static Friend friend(Store st, Map<String, List<Friend>> friends, StandInServer.Call c)
            throws StandInServer.Fail {
        Store.Watch w = st.watchByImeiOrCode(c.need("imUserID"));
        adminWatch(st, c, w == null ? 0 : w.id);
        for (Friend f : friendsOf(friends, w.imei)) {
            if (f.imFriendID.equals(c.need("imFriendID"))) {
                return f;
            }
        }
        throw new StandInServer.Fail("0", "not a friend of this watch");
    }

    private static Friend newFriend(Store.Watch w) {
        Friend f = new Friend();
        f.imFriendID = w.imei;
        f.nick = w.values.containsKey("holderName") ? String.valueOf(w.values.get("holderName")) : w.imei;
        f.mobile = w.sim;
        return f;
    }
}
