/*
 * Drives the logged-in main screen against the server with one or two bound watches and checks
 * which watch is current. A watch picked in the side menu becomes current in the activity, in the
 * saved current holder, in the title bar, in the home tab's call and in the message and chat tabs,
 * while the settings tab keeps its own title. Badge events for the current watch light that tab's
 * badge. Events for another watch light the title-bar marker and that watch's menu row, and
 * switching watches swaps the two.
 */
package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTabTest extends AppTest {
    @Test
    public void aMemberWithAWatchLandsOnTheMainScreen() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        screen(main, "main");
        // With no choice made yet, the first watch bound is the one shown after login.
        assertEquals(w.id, main.getmCurrentHolder().getHolderId());
    }

    @Test
    public void theWatchChosenInTheSideMenuBecomesCurrentInEveryTab() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "18", "Lily");
        Store.Watch tom = boundWatch(m, "15", "Tom");
        // The number is set on the server's record before login, so the watch list the app loads
        // already carries it; the home tab's call below must dial it.
        tom.sim = "13800138015";
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        ListView menu = main.findViewById(R.id.menu_lv_holders);
        assertEquals(2, menu.getAdapter().getCount());
        main.getSlidingMenu().showMenu();
        idle(500);
        screen(main, "main-menu");
        // Position 1 is the second watch bound, Tom.
        menu.performItemClick(null, 1, 1);
        idle(1000);

        assertEquals(tom.id, main.getmCurrentHolder().getHolderId());
        // The choice must also be saved, not only held by the activity.
        assertEquals(tom.id, DBAdapter.getCurrentHolder(main).getHolderId());
        assertEquals("Tom", title(main));
        // The row is inflated afresh, so the activated state comes from the adapter's own data and
        // not from a reused view.
        assertEquals(true, menu.getAdapter().getView(1, null, menu).isActivated());
        click(main, R.id.row1Cloumn1Layout); // the home tab calls the chosen watch
        assertEquals("tel:13800138015", org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity()
                .getDataString());
        click(main, R.id.main_tab_msg);
        assertEquals("Tom", title(main));
        click(main, R.id.main_tab_chat);
        assertEquals("Tom", title(main));
        click(main, R.id.main_tab_setting);
        // The settings tab shows its own title instead of the watch's name.
        assertEquals(str(R.string.Setting), title(main));
    }

    @Test
    public void badgesShowNewMessagesAndChatOfTheCurrentWatchAndOfTheOthers() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch lily = boundWatch(m, "18", "Lily");
        Store.Watch tom = boundWatch(m, "15", "Tom");
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        assertEquals(lily.id, main.getmCurrentHolder().getHolderId());

        NotificationCenter.setTabNew(main, NotificationCenter.TYPE_MSG, true, lily.id);
        // The short idle lets the posted badge update reach the views.
        idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_msg_new).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_chat_new).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.act_abs_tr_unread).getVisibility());

        // Chat news for Tom, who is not current, must not light the chat tab but shows on the
        // title-bar marker and on Tom's menu row instead.
        NotificationCenter.setTabNew(main, NotificationCenter.TYPE_CHAT, true, tom.id); // news of the other watch
        idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_abs_tr_unread).getVisibility());
        ListView menu = main.findViewById(R.id.menu_lv_holders);
        assertEquals(View.VISIBLE, menu.getAdapter().getView(1, null, menu).findViewById(R.id.menu_holder_unread)
                .getVisibility());
        screen(main, "main-badges");

        // Switching to Tom moves his chat news onto the chat tab, and Lily's message news moves
        // off the message tab onto the title-bar marker.
        menu.performItemClick(null, 1, 1);
        idle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_chat_new).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_msg_new).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_abs_tr_unread).getVisibility()); // Lily's message
    }

    private static String title(MainTabActivity main) {
        return ((TextView) main.findViewById(R.id.act_abs_tv_title)).getText().toString();
    }
}
