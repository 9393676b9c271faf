/*
 * Tests a watch's alarm list and editor. An admin adds an alarm with a time, a tag and weekday
 * boxes, then edits it, switches it off and deletes it. Each list reopened from the main screen
 * must show the server's state. A member added to the admin's watch sees the alarms but can
 * neither switch, open nor add one. Saving needs a tag, and after the fifth alarm the add button
 * is hidden. The helpers open the list from the settings entry, reach the list view and day boxes,
 * and check the first row's time, detail and switch.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockTest extends FeatureAppTest {

    @Test
    public void anAdminAddsEditsSwitchesAndDeletesAnAlarm() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        boundWatch(m, "17", "Tom");
        MainTabActivity main = mainScreen(m, "secret1");
        ClockListActivity list = clockList(main);
        // A new watch has no alarms, so the empty layout must show before anything is added.
        waitFor("the empty list", () -> list.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);

        click(list, R.id.act_abs_btn_right);
        ClockSettingActivity add = next(ClockSettingActivity.class);
        turn(add, R.id.clock_set_wheel_hour, 7);
        turn(add, R.id.clock_set_wheel_minute, 30);
        type(add, R.id.clock_set_edt_tag, "School");
        // Ticking boxes 1 to 5 is shown as clock_weekday in the row detail below.
        for (int day = 1; day <= 5; day++) {
            click(add, day(day));
        }
        screen(add, "clock_setting");
        click(add, R.id.act_abs_btn_right);
        // The editor's result is handed back to the list, which then shows the new alarm.
        returnResult(add, list);
        waitFor("the new alarm", () -> rows(list).getChildCount() == 1);
        // The row detail is the tag, " , " and the label for the repeat days.
        assertRow(list, "07:30", "School , " + str(R.string.clock_weekday), true);

        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        ClockSettingActivity edit = next(ClockSettingActivity.class);
        assertEquals("School", text(edit.getWindow().getDecorView(), R.id.clock_set_edt_tag));
        assertTrue(((CheckBox) edit.findViewById(day(1))).isChecked());
        // Box 0 was left unticked when the alarm was added.
        assertFalse(((CheckBox) edit.findViewById(day(0))).isChecked());
        turn(edit, R.id.clock_set_wheel_hour, 6);
        // Ticking 0 and 6 on top of 1 to 5 gives all seven days, shown below as clock_everyday;
        // moving the hour from 7 to 6 gives "06:30".
        click(edit, day(0));
        click(edit, day(6));
        click(edit, R.id.act_abs_btn_right);
        returnResult(edit, list);
        waitFor("the edited alarm", () -> text(rows(list).getChildAt(0), R.id.clock_list_tv_time).equals("06:30"));

        CheckBox onOff = rows(list).getChildAt(0).findViewById(R.id.clock_list_chk_onoff);
        onOff.performClick();
        // The switch is saved while a dialog shows, and the dialog closing marks the save as done.
        waitFor("the switch saved", () -> !ShadowDialog.getLatestDialog().isShowing());
        screen(list, "clock_list");
        // Finishing and reopening makes the list load again, so the checks below read the server's
        // copy rather than the one in memory.
        list.finish();
        ClockListActivity again = clockList(main);
        waitFor("the list from the server", () -> rows(again).getChildCount() == 1);
        assertRow(again, "06:30", "School , " + str(R.string.clock_everyday), false);

        swipeAndTapMenu(rows(again), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
        waitFor("the alarm gone", () -> again.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        again.finish();
        ClockListActivity empty = clockList(main);
        waitFor("the list from the server", () -> empty.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFollowerOnlySeesTheAlarms() throws Exception {
        Store.Member admin = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = boundWatch(admin, "17", "Tom");
        // The admin's phone creates the alarm straight on the server; the repeatExpression
        // "1000001" is shown below as clock_weekend.
        fromPhoneOf(admin, "alarm/create", "holderId", "" + w.id, "alarmName", "Swim", "alarmTime", "0",
                "alarmTimeStr", "18:05", "repeatFlag", "1", "repeatExpression", "1000001", "status", "true");
        Store.Member m = member("mum@example.com", "secret2", "13900000002");
        w.members.put(m.id, "1");
        ClockListActivity list = clockList(mainScreen(m, "secret2"));
        waitFor("the list", () -> rows(list).getChildCount() == 1);
        assertEquals("Swim , " + str(R.string.clock_weekend), text(rows(list).getChildAt(0), R.id.clock_list_tv_detail));
        CheckBox onOff = rows(list).getChildAt(0).findViewById(R.id.clock_list_chk_onoff);
        assertTrue(onOff.isChecked());
        // For this member the switch shows the alarm's state but is not clickable, and a row click
        // is not handled.
        assertFalse(onOff.isClickable());
        assertFalse(rows(list).performItemClick(rows(list).getChildAt(0), 0, 0));
        click(list, R.id.act_abs_btn_right);
        // The add button starts no editor for this member.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anAlarmNeedsANameAndAWatchKeepsFive() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        boundWatch(m, "17", "Tom");
        ClockListActivity list = clockList(mainScreen(m, "secret1"));
        for (int i = 0; i < 5; i++) {
            // n is an effectively final copy of i for the lambda below.
            int n = i;
            click(list, R.id.act_abs_btn_right);
            ClockSettingActivity add = next(ClockSettingActivity.class);
            // Each alarm gets a different hour, from 8 to 12.
            turn(add, R.id.clock_set_wheel_hour, 8 + i);
            // Only the first round tries an empty tag: the save is refused with a toast and the
            // editor stays open until a tag is typed.
            if (i == 0) {
                type(add, R.id.clock_set_edt_tag, "");
                click(add, R.id.act_abs_btn_right);
                assertEquals(str(R.string.please_input_clock_tag), lastToast());
                assertFalse(add.isFinishing());
                type(add, R.id.clock_set_edt_tag, str(R.string.clock_setting));
            }
            click(add, R.id.act_abs_btn_right);
            returnResult(add, list);
            // getCount is the adapter's item count, unlike getChildCount, which counts only the
            // rows laid out.
            waitFor("alarm " + (i + 1), () -> rows(list).getCount() == n + 1);
        }
        // With five alarms the add button is invisible, so no sixth can be started from this
        // screen.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.act_abs_btn_right).getVisibility());
    }

    private ClockListActivity clockList(MainTabActivity main) {
        openEntry(main, R.string.clock_setting);
        ClockListActivity list = next(ClockListActivity.class);
        idle(500);
        return list;
    }

    private static ListView rows(ClockListActivity list) {
        return list.findViewById(R.id.listView);
    }

    /**
     * The day boxes are found by resource name, watch_set_rang_chk followed by the index.
     */
    private static int day(int i) {
        return id("watch_set_rang_chk" + i);
    }

    private static void assertRow(ClockListActivity list, String time, String detail, boolean on) {
        // The idle lets the list lay out its rows before the first child is read.
        idle(100);
        View row = rows(list).getChildAt(0);
        assertEquals(time, text(row, R.id.clock_list_tv_time));
        assertEquals(detail, text(row, R.id.clock_list_tv_detail));
        assertEquals(on, ((CheckBox) row.findViewById(R.id.clock_list_chk_onoff)).isChecked());
    }
}
