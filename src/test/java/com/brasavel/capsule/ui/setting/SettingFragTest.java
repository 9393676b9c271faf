/*
 * Checks the main screen's settings tab for two kinds of member. An admin sees the watch's
 * nickname, the watch-setting row and nine grid entries in a fixed order. Each entry, and the
 * about-watch, watch-setting and base-info rows, starts its screen with the current watch as an
 * extra; all but base info also carry the current member. A member added to another member's watch
 * sees no watch-setting row and five entries, and its family entry opens a different screen. The
 * `cells` helper drops filler cells by their null tag, and the two `labels` helpers turn cells and
 * string ids into lists that can be compared.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.setting.watch.ClockListActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.HolderBaseInfoActivity;
import com.brasavel.capsule.ui.setting.watch.HolderQRActivity;
import com.brasavel.capsule.ui.setting.watch.LocationModeActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSettingActivity;
import com.brasavel.capsule.ui.setting.watch.WiFiSettingActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingFragTest extends SettingTest {
    @Test
    public void theAdminOfAWatchSeesItsEntriesEachOpeningWithTheWatchAndTheMember() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        MainTabActivity main = mainScreen(m, "secret1");
        SettingFrag tab = settingTab(main);
        screen(main, "settings_tab");
        View root = tab.getView();
        assertEquals("Lily", ((TextView) root.findViewById(R.id.tvHolderNickname)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.stvWatchSetting).getVisibility());

        // Comparing the entries' labels with string resources fixes both which entries appear and
        // in what order.
        List<TextView> cells = cells(root);
        assertEquals(labels(R.string.security_setting, R.string.family_members, R.string.set_frag_his_location,
                R.string.sos_set, R.string.set_frag_positioning_mode, R.string.clock_setting, R.string.watch_friend,
                R.string.wifi_setting, R.string.focus_time), labels(cells));
        // This list runs parallel to the cells, so index i of the grid must open `opens.get(i)`;
        // reordering either one breaks the loop below.
        List<Class<?>> opens = Arrays.<Class<?>>asList(SecurityZoneListActivity.class, FollowMember4Gen2Activity.class,
                HistoryLocActivity.class, FamilyNumberActivity.class, LocationModeActivity.class,
                ClockListActivity.class, WatchFriendActivity.class, WiFiSettingActivity.class,
                WatchSetTimeRangeActivity.class);
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).performClick();
            // Each click is checked at once, because getNextStartedActivity takes started intents
            // off one at a time in order.
            opensWithWatchAndMember(opens.get(i), w, m, true);
        }
        root.findViewById(R.id.stvAboutWatch).performClick();
        opensWithWatchAndMember(HolderQRActivity.class, w, m, true);
        root.findViewById(R.id.stvWatchSetting).performClick();
        opensWithWatchAndMember(WatchSettingActivity.class, w, m, true);
        root.findViewById(R.id.set_frag_base_info).performClick();
        // Base info is checked with false: only the watch extra is compared, not the member.
        opensWithWatchAndMember(HolderBaseInfoActivity.class, w, m, false);
    }

    @Test
    public void aFollowerSeesNoAdminEntriesAndTheGridFollowsTheDeviceType() throws Exception {
        Store.Member admin = member("dad@example.com", "secret2", "13900000001");
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        // This watch is bound by the other member with "8" instead of "18", and the grid below
        // shows fewer entries.
        Store.Watch w = boundWatch(admin, "8", "Tom");
        // Putting m into the watch's members map with "1" gives m the watch without being the one
        // who bound it.
        w.members.put(m.id, "1");
        View root = settingTab(mainScreen(m, "secret1")).getView();
        assertEquals(View.GONE, root.findViewById(R.id.stvWatchSetting).getVisibility());
        List<TextView> cells = cells(root);
        assertEquals(labels(R.string.security_setting, R.string.family_members, R.string.set_frag_his_location,
                R.string.set_frag_positioning_mode, R.string.clock_setting), labels(cells));
        // Index 1 is the family-members entry, which here opens
        // FollowMemberAndFamilyNumberActivity rather than the screen the admin test expects.
        cells.get(1).performClick();
        opensWithWatchAndMember(FollowMemberAndFamilyNumberActivity.class, w, m, true);
    }

    /** The grid's entries (not the blank cells that fill its last row). */
    private static List<TextView> cells(View root) {
        GridView grid = (GridView) root.findViewById(R.id.gvMenus);
        List<TextView> cells = new ArrayList<>();
        // Views are taken from the adapter rather than from the GridView's children, so positions
        // not laid out are included too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
            // Filler cells carry no tag, so a null tag is what tells them apart from entries.
            if (cell.getTag() != null) {
                cells.add(cell);
            }
        }
        return cells;
    }

    private static List<String> labels(List<TextView> cells) {
        List<String> list = new ArrayList<>();
        for (TextView cell : cells) {
            list.add(cell.getText().toString());
        }
        return list;
    }

    private static List<String> labels(int... res) {
        List<String> list = new ArrayList<>();
        for (int r : res) {
            list.add(str(r));
        }
        return list;
    }

    /**
     * Takes the next started intent and checks its target class, and that its "current_holder"
     * extra is a HolderBean with the watch's id. With `withMember`, it also checks that
     * "current_user" is a User with the member's id.
     */
    private static void opensWithWatchAndMember(Class<?> screen, Store.Watch w, Store.Member m, boolean withMember) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(w.id, ((HolderBean) intent.getSerializableExtra("current_holder")).getHolderId());
        if (withMember) {
            assertEquals(m.id, ((User) intent.getSerializableExtra("current_user")).getId());
        }
    }
}
