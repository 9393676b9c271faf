/* Part of the server stand-in (see StandInServer): the app's update check, feedback and the about page. */
package com.brasavel.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SettingCalls {
    static void register(final StandInServer s) {
        final Store st = s.store;
        // the latest version of the app the maker published: version code, notes, download URL
        final Map<String, Object> release = new LinkedHashMap<>();
        final List<Map<String, String>> feedback = new ArrayList<>();

        s.on("app/checkUpdate", c -> {
            long current = c.getLong("currentVersion");
            Map<String, Object> o = new LinkedHashMap<>();
            boolean newer = release.containsKey("version") && (Long) release.get("version") > current;
            o.put("status", newer ? 1 : 0);
            o.put("download", newer ? release.get("download") : null);
            o.put("content", newer ? release.get("content") : null);
            return o;
        });
        s.on("app/feedback", c -> {
            if (c.need("suggestContext").isEmpty()) {
                throw new StandInServer.Fail("0", "empty feedback");
            }
            Map<String, String> f = new LinkedHashMap<>(c.params);
            f.put("member", c.member.account);
            feedback.add(f);
            return null;
        });
        // the page the about screen opens for its holder, in the app's language
        s.onOpen("about/gotoPage", c -> {
            Store.Watch w = st.watches.get(c.getLong("holderId"));
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html lang=\"")
                    .append(c.need("lang")).append("\"><head><meta charset=\"utf-8\"></head><body>")
                    .append("<h3>About the watch</h3>");
            if (w == null) {
                page.append("<p>No watch chosen.</p>");
            } else {
                page.append("<p>").append(w.values.get("holderName")).append(": device type ")
                        .append(w.deviceType).append(", IMEI ").append(w.imei).append("</p>");
            }
            page.append("</body></html>");
            return new StandInServer.Raw(page.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
        // the stand-in's side: the maker publishes a version of the app (its code, notes and the file's content)
        s.onOpen("watch/appRelease", c -> {
            long version = c.getLong("version");
            release.put("version", version);
            release.put("content", c.need("content"));
            release.put("download", s.store.keepFile("app-" + version + ".apk",
                    c.need("file").getBytes(StandardCharsets.UTF_8)));
            return release.get("download");
        });
        // what the maker reads: the feedback sent so far
        s.onOpen("watch/feedback", c -> new ArrayList<>(feedback));
    }
}
