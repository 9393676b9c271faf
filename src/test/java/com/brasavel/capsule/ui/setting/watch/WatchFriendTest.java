/*
 * Robolectric tests of a watch's friend list as its admin sees it. Each test first makes a watch
 * with an admin and a follower, binds a second watch to another member and links the two watches
 * as friends on the test server, and only then opens the list. One test renames the friend through
 * the edit screen and the other deletes it by swiping the row. Both rebuild the list screen from
 * the same intent to check that the change outlasts the first screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The friends a watch has made with other watches, from the settings tab. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFriendTest extends WatchListsTest {
    private Store.Watch tom;

    /**
     * Must run before open(), because the friend link exists only on the server and the screen
     * picks it up when it loads; the second watch is kept so its SIM number can be checked in the
     * row.
     */
    private void friends() throws Exception {
        watch("18");
        tom = boundWatch(member("tom@example.com", "secret3", "13700000003"), "18", "Tom");
        server.call("watch/friend/add", "holderId", "" + w.id, "friendId", "" + tom.id);
    }

    @Test
    public void theAdminRenamesAFriend() throws Exception {
        friends();
        WatchFriendActivity friends = open(mum, "secret1", R.string.watch_friend, WatchFriendActivity.class);
        ListView list = list(friends, 1);
        assertEquals("Tom", text(row(list, 0), R.id.item_name));
        assertEquals(tom.sim, text(row(list, 0), R.id.item_phone));
        screen(friends, "watch_friends");

        // Tapping the row starts the edit screen, and back() hands that screen's result to the
        // list; the wait then polls the adapter's bean until it carries the new nickname.
        list.performItemClick(row(list, 0), 0, 0);
        AddAndSetMemberActivity edit = next(AddAndSetMemberActivity.class);
        type(edit, R.id.et_nickname_about_member, "Tommy");
        click(edit, R.id.bt_confirm_about_member);
        back(edit, friends);
        waitFor("the new name", () -> "Tommy".equals(((WatchFriendBean) list.getItemAtPosition(0)).getNick()));

        WatchFriendActivity again = Robolectric.buildActivity(WatchFriendActivity.class, friends.getIntent()).setup().get();
        assertEquals("Tommy", text(row(list(again, 1), 0), R.id.item_name));
    }

    @Test
    public void theAdminDeletesAFriendBySwipe() throws Exception {
        friends();
        WatchFriendActivity friends = open(mum, "secret1", R.string.watch_friend, WatchFriendActivity.class);
        swipeAndTap(list(friends, 1), 0);
        tapInDialog(R.id.btn_alert_right);
        // Waiting for zero rows makes sure the delete has emptied the adapter before the
        // empty-state layout is checked.
        list(friends, 0);
        assertTrue(shown(friends.getWindow().getDecorView(), R.id.noDataLayout));

        WatchFriendActivity again = Robolectric.buildActivity(WatchFriendActivity.class, friends.getIntent()).setup().get();
        waitFor("no friends", () -> shown(again.getWindow().getDecorView(), R.id.noDataLayout));
    }
}
