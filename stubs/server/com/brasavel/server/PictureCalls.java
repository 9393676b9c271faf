/*
 * Part of the server stand-in (see StandInServer): the pictures a watch takes (its album by day, favours of a day,
 * deleting), the home tab's newest pictures, and the baby zone: pictures members share from a watch's album ("paipai"
 * posts, one zone a watch), their favours and views. The watch side uploads a picture the watch took. The files are
 * served at "file/<name>" (ChatCalls).
 */
package com.brasavel.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

class PictureCalls {
    /** a day's pictures in one answer, as GET_BABY_DAY_MORE_PICTURE's rows */
    private static final int DAY_ROWS = 9;

    /** One picture a watch took. */
    static class Picture {
        long id;
        long watchId;
        String url;
        String thumbnailUrl;
        long uploadTime;
    }

    /** One share to a watch's zone: the member's title and text over pictures of the album. */
    static class Post {
        long id;
        long watchId;
        long memberId;
        String title;
        String desc;
        final List<Picture> pictures = new ArrayList<>();
        /** picture id -> the members who favoured it in this post */
        final Map<Long, Set<Long>> favours = new HashMap<>();
    }

    /** watch id -> its album, newest first */
    private final Map<Long, List<Picture>> albums = new HashMap<>();
    /** every picture ever taken, by id (a share keeps a picture its album has dropped) */
    private final Map<Long, Picture> pictures = new HashMap<>();
    /** "member id/watch id/day" of the days a member favoured */
    private final Set<String> dayFavours = new HashSet<>();
    /** all posts, newest first */
    private final List<Post> posts = new ArrayList<>();
    /** watch id -> how often its zone's pictures were viewed */
    private final Map<Long, Integer> zoneViews = new HashMap<>();

    static void register(final StandInServer s) {
        new PictureCalls().routes(s);
    }

    private void routes(final StandInServer s) {
        final Store st = s.store;
        // the album by day, newest first: `day` days from the newest (viewFlag 0) or those before fromDate (1)
        s.on("picture/list", c -> {
            Store.Member m = member(st, c);
            Store.Watch w = watchOf(st, m, c);
            Map<String, List<Picture>> days = byDay(album(w.id));
            List<String> names = new ArrayList<>(days.keySet());
            if ("1".equals(c.get("viewFlag"))) {
                String from = c.need("fromDate");
                while (!names.isEmpty() && names.get(0).compareTo(from) >= 0) {
                    names.remove(0);
                }
            }
            int count = (int) c.getLong("day");
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < names.size() && i < count; i++) {
                List<Picture> day = days.get(names.get(i));
                // the last day of the answer also says whether older days follow (the app pages on its flag)
                boolean more = day.size() > DAY_ROWS || (i == count - 1 && i < names.size() - 1);
                list.add(day(m, w, names.get(i), day, day.subList(0, Math.min(DAY_ROWS, day.size())), more));
            }
            return list;
        });
        // more of one day: its pictures taken before fromTime
        s.on("picture/dayMore", c -> {
            Store.Member m = member(st, c);
            Store.Watch w = watchOf(st, m, c);
            long from = c.getLong("fromTime");
            String name = format(from);
            List<Picture> day = byDay(album(w.id)).get(name);
            List<Picture> older = new ArrayList<>();
            for (Picture p : day != null ? day : new ArrayList<Picture>()) {
                if (p.uploadTime < from) {
                    older.add(p);
                }
            }
            int rows = (int) c.getLong("rows");
            List<Picture> page = older.subList(0, Math.min(rows, older.size()));
            return day(m, w, name, day != null ? day : older, page, older.size() > rows);
        });
        s.on("picture/favorDay", c -> {
            Store.Member m = member(st, c);
            Store.Watch w = watchOf(st, m, c);
            if (!dayFavours.add(m.id + "/" + w.id + "/" + c.need("day"))) {
                throw new StandInServer.Fail("40602", "already favoured");
            }
            return null;
        });
        s.on("picture/delete", c -> {
            Store.Member m = member(st, c);
            Store.Watch w = watchOf(st, m, c);
            if (w.adminId != m.id) {
                throw new StandInServer.Fail("0", "only the watch's admin deletes its pictures");
            }
            List<Long> ids = ids(c.need("fileIds"));
            List<Picture> album = album(w.id);
            for (int i = album.size() - 1; i >= 0; i--) {
                if (ids.contains(album.get(i).id)) {
                    album.remove(i);
                }
            }
            return null;
        });
        // the home tab: the newest four pictures and how many came since the member last looked
        s.on("picture/recommend", c -> {
            Store.Member m = member(st, c);
            Store.Watch w = watchOf(st, m, c);
            long lastView = c.getLong("lastViewTime");
            int fresh = 0;
            List<String> newest = new ArrayList<>();
            for (Picture p : album(w.id)) {
                fresh += p.uploadTime > lastView ? 1 : 0;
                if (newest.size() < 4) {
                    newest.add(p.thumbnailUrl);
                }
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("holderId", w.id);
            o.put("fileUpdateNum", fresh);
            o.put("fileList", newest);
            return o;
        });
        // a member shares pictures of a watch's album to its zone
        s.on("paipai/share", c -> {
            Store.Member m = member(st, c);
            Store.Watch w = watchOf(st, m, c);
            Post p = new Post();
            p.id = st.newId();
            p.watchId = w.id;
            p.memberId = m.id;
            p.title = c.need("shareTitle");
            p.desc = c.need("shareDesc");
            for (long id : ids(c.need("fileIds"))) {
                Picture picture = pictures.get(id);
                if (picture == null) {
                    throw new StandInServer.Fail("0", "no such picture: " + id);
                }
                p.pictures.add(picture);
            }
            if (p.pictures.isEmpty()) {
                throw new StandInServer.Fail("0", "no picture to share");
            }
            posts.add(0, p);
            return post(st, p);
        });
        // the posts, newest first, of one watch (holderId) or of all; viewFlag 1 gives those after paipaiId
        s.on("paipai/list", c -> {
            member(st, c);
            String holder = c.get("holderId");
            boolean after = "1".equals(c.get("viewFlag"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Post p : posts) {
                if (after) {
                    after = !String.valueOf(p.id).equals(c.get("paipaiId"));
                } else if (holder == null || holder.equals(String.valueOf(p.watchId))) {
                    list.add(post(st, p));
                }
            }
            return page(list, c);
        });
        // the shows: the ten posts with the most favours
        s.on("paipai/top", c -> {
            member(st, c);
            List<Post> sorted = new ArrayList<>(posts);
            sorted.sort((a, b) -> favours(b) - favours(a));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Post p : sorted.subList(0, Math.min(10, sorted.size()))) {
                list.add(post(st, p));
            }
            return list;
        });
        // the zone the post is in: every shared picture of that watch, newest post first
        s.on("paipai/zone", c -> {
            Store.Member m = member(st, c);
            Post of = post(c);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Post p : posts) {
                if (p.watchId == of.watchId) {
                    for (Picture picture : p.pictures) {
                        Set<Long> by = favoursOf(p, picture);
                        Map<String, Object> o = new LinkedHashMap<>();
                        o.put("paipaiId", p.id);
                        o.put("fileId", String.valueOf(picture.id));
                        o.put("title", p.title);
                        o.put("url", picture.url);
                        o.put("thumbnailUrl", picture.thumbnailUrl);
                        o.put("zanNum", by.size());
                        o.put("isUpvote", by.contains(m.id));
                        o.put("isSpaceAdmin", p.memberId == m.id);
                        list.add(o);
                    }
                }
            }
            return page(list, c);
        });
        // the zone's head: the post's picture, the child, the post's text and the zone's views
        s.on("paipai/centerTop", c -> {
            member(st, c);
            Post p = post(c);
            Store.Watch w = st.watches.get(p.watchId);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("url", picture(p, c).url);
            o.put("avatar", w.values.get("fullAvatar"));
            o.put("name", w.values.get("holderName"));
            o.put("age", age((String) w.values.get("birthday")));
            o.put("desc", p.desc);
            o.put("veiwNum", zoneViews.containsKey(w.id) ? zoneViews.get(w.id) : 0);
            return o;
        });
        s.on("paipai/view", c -> {
            member(st, c);
            Post p = post(c);
            picture(p, c);
            zoneViews.put(p.watchId, (zoneViews.containsKey(p.watchId) ? zoneViews.get(p.watchId) : 0) + 1);
            return null;
        });
        s.on("paipai/favor", c -> {
            Store.Member m = member(st, c);
            Post p = post(c);
            if (!favoursOf(p, picture(p, c)).add(m.id)) {
                throw new StandInServer.Fail("40602", "already favoured");
            }
            return null;
        });
        // a member takes a picture of their own post out of the zone
        s.on("paipai/delete", c -> {
            Store.Member m = member(st, c);
            Post p = post(c);
            if (p.memberId != m.id) {
                throw new StandInServer.Fail("0", "not a post of this member");
            }
            p.pictures.remove(picture(p, c));
            if (p.pictures.isEmpty()) {
                posts.remove(p);
            }
            return null;
        });
        // the watch side: the watch uploads a picture it took (now, or at `time` in ms)
        s.onOpen("watch/picture", c -> {
            Store.Watch w = st.watches.get(c.getLong("holderId"));
            Picture p = new Picture();
            p.id = st.newId();
            p.watchId = w.id;
            p.uploadTime = c.get("time") != null ? c.getLong("time") : System.currentTimeMillis();
            Color colour = Color.getHSBColor((p.id % 12) / 12f, 0.6f, 0.9f);
            p.url = st.keepFile(p.id + "_" + w.imei + ".jpg", jpeg(640, 480, colour));
            p.thumbnailUrl = st.keepFile(p.id + "_" + w.imei + "_s.jpg", jpeg(160, 120, colour));
            pictures.put(p.id, p);
            List<Picture> album = album(w.id);
            int at = 0;
            while (at < album.size() && album.get(at).uploadTime > p.uploadTime) {
                at++;
            }
            album.add(at, p);
            return String.valueOf(p.id);
        });
    }

    /** The member the call names; over HTTP it must be the one its token names. */
    private static Store.Member member(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Member m = st.memberById(c.getLong("memberId"));
        if (m == null || (c.member != null && c.member != m)) {
            throw new StandInServer.Fail("0", "not this member");
        }
        return m;
    }

    private static Store.Watch watchOf(Store st, Store.Member m, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong("holderId"));
        if (w == null || !w.members.containsKey(m.id)) {
            throw new StandInServer.Fail("0", "not a watch of this member");
        }
        return w;
    }

    private List<Picture> album(long watchId) {
        if (!albums.containsKey(watchId)) {
            albums.put(watchId, new ArrayList<Picture>());
        }
        return albums.get(watchId);
    }

    /** The album's pictures by day ("yyyy-MM-dd"), newest day first. */
    private static Map<String, List<Picture>> byDay(List<Picture> album) {
        Map<String, List<Picture>> days = new LinkedHashMap<>();
        for (Picture p : album) {
            String day = format(p.uploadTime);
            if (!days.containsKey(day)) {
                days.put(day, new ArrayList<Picture>());
            }
            days.get(day).add(p);
        }
        return days;
    }

    /** A day as the app's BabyPictureBean reads it. */
    private Map<String, Object> day(Store.Member m, Store.Watch w, String day, List<Picture> all, List<Picture> shown,
                                    boolean more) {
        List<Map<String, Object>> files = new ArrayList<>();
        for (Picture p : shown) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("fileId", String.valueOf(p.id));
            f.put("url", p.url);
            f.put("thumbnailUrl", p.thumbnailUrl);
            f.put("uploadTime", p.uploadTime);
            files.add(f);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("holderId", w.id);
        o.put("day", day);
        o.put("fileList", files);
        o.put("dayNum", all.size());
        o.put("dayMoreFlag", more ? 1 : 0);
        o.put("isUpvote", dayFavours.contains(m.id + "/" + w.id + "/" + day));
        return o;
    }

    /** A post as the app's PaipaiPictureBean reads it: its first picture, the child's name. */
    private static Map<String, Object> post(Store st, Post p) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("paipaiId", String.valueOf(p.id));
        o.put("fileId", String.valueOf(p.pictures.get(0).id));
        o.put("name", st.watches.get(p.watchId).values.get("holderName"));
        o.put("url", p.pictures.get(0).url);
        o.put("title", p.title);
        o.put("desc", p.desc);
        return o;
    }

    private Post post(StandInServer.Call c) throws StandInServer.Fail {
        long id = c.getLong("paipaiId");
        for (Post p : posts) {
            if (p.id == id) {
                return p;
            }
        }
        throw new StandInServer.Fail("0", "no such post");
    }

    private static Picture picture(Post p, StandInServer.Call c) throws StandInServer.Fail {
        long id = c.getLong("fileId");
        for (Picture picture : p.pictures) {
            if (picture.id == id) {
                return picture;
            }
        }
        throw new StandInServer.Fail("0", "no such picture in the post");
    }

    private static Set<Long> favoursOf(Post p, Picture picture) {
        if (!p.favours.containsKey(picture.id)) {
            p.favours.put(picture.id, new HashSet<Long>());
        }
        return p.favours.get(picture.id);
    }

    private static int favours(Post p) {
        int n = 0;
        for (Set<Long> by : p.favours.values()) {
            n += by.size();
        }
        return n;
    }

    /** Page `page` (from 1) of `rows`. */
    private static <T> List<T> page(List<T> list, StandInServer.Call c) throws StandInServer.Fail {
        int rows = (int) c.getLong("rows");
        int from = Math.min(list.size(), ((int) c.getLong("page") - 1) * rows);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + rows)));
    }

    /** "[12,15]" as ids. */
    private static List<Long> ids(String list) throws StandInServer.Fail {
        List<Long> ids = new ArrayList<>();
        for (String id : list.replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (!id.isEmpty()) {
                try {
                    ids.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    throw new StandInServer.Fail("0", "bad fileIds");
                }
            }
        }
        return ids;
    }

    /** Whole years since a "yyyy-MM-dd" birthday; 0 when none is known. */
    private static int age(String birthday) {
        if (birthday == null || !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
        if (format(now.getTimeInMillis()).substring(5).compareTo(birthday.substring(5)) < 0) {
            age--;
        }
        return Math.max(age, 0);
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    /** A picture of one colour, as a JPEG. */
    private static byte[] jpeg(int width, int height, Color colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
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
