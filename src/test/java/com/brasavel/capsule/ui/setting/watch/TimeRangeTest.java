/*
 * Class time and care time share WatchSetTimeRangeActivity and are opened from two rows of the
 * watch settings. The test sets each one, returns to settings and checks the row's status text. It
 * then reopens both screens to see that each kept its own values. assertShows reads the on switch,
 * both range texts and the seven day boxes as a string of 0s and 1s, box 0 first.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.brasavel.capsule.R;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeRangeTest extends FeatureAppTest {

    @Test
    public void classTimeAndCareTimeAreSavedAndShownAgain() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        boundWatch(m, "15", "Tom");
        WatchSettingActivity settings = watchSettings(mainScreen(m, "secret1"));

        WatchSetTimeRangeActivity classTime = open(settings, R.id.stvDisableInClass);
        // Before anything is saved, the switch is off and the defaults show.
        assertShows(classTime, false, "08:30-11:30", "13:30-17:30", "0111110"); // nothing set yet
        click(classTime, R.id.watch_set_range_chk_status);
        // Wheel items count half hours: 16 and 24 give 08:00-12:00 on the morning wheels, and 4
        // and 9 give 14:00-16:30 from noon on the afternoon wheels.
        choose(classTime, R.id.watch_set_range_layout_am, 16, 24);
        choose(classTime, R.id.watch_set_range_layout_pm, 4, 9);
        // Toggling boxes 5 and 6 turns 0111110 into 0111101.
        click(classTime, day(5));
        click(classTime, day(6));
        screen(classTime, "class_time");
        click(classTime, R.id.act_abs_btn_right);
        waitFor("class time saved", classTime::isFinishing);
        returnResult(classTime, settings);
        // With its switch turned on, class time shows as opened on the settings row.
        assertEquals(str(R.string.opened), right(settings, R.id.stvDisableInClass));

        WatchSetTimeRangeActivity careTime = open(settings, R.id.stvSpecialTime);
        assertEquals(str(R.string.focus_time), text(careTime.getWindow().getDecorView(), R.id.act_abs_tv_title));
        assertShows(careTime, false, "08:30-11:30", "13:30-17:30", "0111110");
        // Care time only toggles box 0, giving 1111110 with the switch left off, so its row shows
        // closed.
        click(careTime, day(0));
        click(careTime, R.id.act_abs_btn_right);
        waitFor("care time saved", careTime::isFinishing);
        returnResult(careTime, settings);
        assertEquals(str(R.string.cloased), right(settings, R.id.stvSpecialTime));

        // Each screen reopens with its own values, so saving care time left class time unchanged.
        assertShows(open(settings, R.id.stvDisableInClass), true, "08:00-12:00", "14:00-16:30", "0111101");
        assertShows(open(settings, R.id.stvSpecialTime), false, "08:30-11:30", "13:30-17:30", "1111110");
    }

    private static WatchSetTimeRangeActivity open(WatchSettingActivity settings, int row) {
        click(settings, row);
        WatchSetTimeRangeActivity screen = next(WatchSetTimeRangeActivity.class);
        // Requiring a dialog to exist as well as be closed covers the moment before the loading
        // request has shown one.
        waitFor("the setting loaded", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /** A range row's dialog: the start and end wheels turned to these items, then OK. */
    private static void choose(WatchSetTimeRangeActivity screen, int row, int start, int end) {
        click(screen, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        turn(dialog.findViewById(android.R.id.content), R.id.start_time, start);
        turn(dialog.findViewById(android.R.id.content), R.id.end_time, end);
        dialog.findViewById(R.id.btn_add).performClick();
    }

    private static void assertShows(WatchSetTimeRangeActivity screen, boolean on, String am, String pm, String days) {
        View root = screen.getWindow().getDecorView();
        assertEquals(on, ((CheckBox) root.findViewById(R.id.watch_set_range_chk_status)).isChecked());
        assertEquals(am, text(root, R.id.watch_set_range_tv_am));
        assertEquals(pm, text(root, R.id.watch_set_range_tv_pm));
        StringBuilder checked = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            checked.append(((CheckBox) root.findViewById(day(i))).isChecked() ? '1' : '0');
        }
        assertEquals(days, checked.toString());
    }

    private static int day(int i) {
        // The seven day boxes are looked up by name, watch_set_rang_chk0 to watch_set_rang_chk6.
        return id("watch_set_rang_chk" + i);
    }
}
