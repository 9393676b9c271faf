/*
 * Part of the server stand-in (see StandInServer): the commands the home tab sends to a watch (remote listening:
 * the watch calls the member back; remote photo) and the watch side that receives them.
 */
package com.brasavel.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HomeCalls {
    static void register(final StandInServer s) {
        final Store st = s.store;
        // watch id -> commands sent to it that it has not fetched yet
        final Map<Long, List<String>> commands = new HashMap<>();
        s.on("holder/cmd/rmon", c -> {
            command(commands, watchOf(st, c), "rmon," + c.need("phone"));
            return null;
        });
        s.on("holder/cmd/takePic", c -> {
            command(commands, watchOf(st, c), "takePic");
            return null;
        });
        // the watch side: the commands that reached the watch since it last asked, oldest first
        s.onOpen("watch/commands", c -> {
            List<String> list = commands.remove(c.getLong("holderId"));
            return list != null ? list : new ArrayList<String>();
        });
    }

    private static Store.Watch watchOf(Store st, StandInServer.Call c) throws StandInServer.Fail {
        Store.Watch w = st.watches.get(c.getLong("holderId"));
        if (w == null || !w.members.containsKey(c.member.id)) {
            throw new StandInServer.Fail("30001", "not a watch of this member");
        }
        return w;
    }

    private static void command(Map<Long, List<String>> commands, Store.Watch w, String command) {
        if (!commands.containsKey(w.id)) {
            commands.put(w.id, new ArrayList<String>());
        }
        commands.get(w.id).add(command);
    }
}
