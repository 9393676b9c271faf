/*
 * Robolectric tests of the watch settings screen against the test server's store. Each test binds
 * a watch of some device type to a member, seeds values into the watch's map and opens the screen
 * from the settings tab or from a hand-built intent. It then checks that the switches reflect
 * those values, and that toggles, the time-zone wheel and a sub-screen's result are written back
 * to the watch's values and to the local database. The private helpers read a settings row by
 * walking its child views, and check which screen a row's click started.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchSettingTest extends WatchScreensTest {

    /**
     * Returns the first CheckBox among the row's direct children; a row without one fails the test
     * with an AssertionError instead of returning null.
     */
    private static CheckBox box(Activity a, int row) {
        ViewGroup stv = a.findViewById(row);
        for (int i = 0; i < stv.getChildCount(); i++) {
            if (stv.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) stv.getChildAt(i);
            }
        }
        throw new AssertionError("no switch in the row");
    }

    /** The row's right-hand text (the second text of the row). */
    private static String rightText(Activity a, int row) {
        // Relies on the row's layout keeping the right-hand TextView as its second child; any
        // other order throws a ClassCastException or reads the wrong text.
        ViewGroup stv = a.findViewById(row);
        return ((TextView) stv.getChildAt(1)).getText().toString();
    }

    private static Intent opens(Activity a, int row, Class<?> screen) {
        click(a, row);
        // Robolectric records the started intent instead of launching it, so the target screen is
        // never created; the intent is returned so callers can check its extras.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void theSwitchesLoadFromTheWatchAndEachToggleAndTheTimeZoneAreSent() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "15", "Lily");
        // These seeded values are what the screen should load: callLocation true must tick its
        // switch, and answer 1 must leave auto answer unticked, as checked below.
        w.values.put("callLocation", true);
        w.values.put("answer", 1);
        WatchSettingActivity settings = fromSettings(mainScreen(m, "secret1"), R.id.stvWatchSetting,
                WatchSettingActivity.class);
        waitFor("the watch's settings", () -> box(settings, R.id.stvReportCallLocation).isChecked());
        // The settings and the time-zone list arrive separately, so this second wait makes sure
        // the list is stored in shared preferences before the wheel is used.
        waitFor("the time zones", () -> App.getSharedPrefs(app()).getString("timeZoneList", null) != null);
        screen(settings, "watch_setting");
        assertFalse(box(settings, R.id.stvAutomaticAnswer).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.stvFallOffReminder).getVisibility());

        box(settings, R.id.stvRefuseUnkown).performClick();
        // Each toggle is sent on its own, and waiting on the store's map proves the request
        // reached the server: refusePhone becomes true, and answer goes from 1 to 0.
        waitFor("refuse unknown calls on the watch", () -> Boolean.TRUE.equals(w.values.get("refusePhone")));
        box(settings, R.id.stvAutomaticAnswer).performClick();
        waitFor("auto answer on the watch", () -> Integer.valueOf(0).equals(w.values.get("answer")));

        click(settings, R.id.stvTimezone);
        // Wheel item 20 is expected to be Tokyo; the full label goes to the server and the local
        // database, while the row shows only the GMT part.
        choose(20);
        waitFor("the time zone set", () -> "Tokyo(GMT+09:00)".equals(DBAdapter.getHolderById(app(), w.id).getTimeZone()));
        assertEquals("Tokyo(GMT+09:00)", w.values.get("timeZone"));
        assertEquals("GMT+09:00", rightText(settings, R.id.stvTimezone));
    }

    @Test
    public void theEntriesOpenTheirScreensForEachKindOfWatch() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "15", "Lily");
        // A second watch lets the test switch the current watch later through the side menu's
        // holder list, at position 1.
        boundWatch(m, "2", "Max");
        MainTabActivity main = mainScreen(m, "secret1");
        WatchSettingActivity settings = fromSettings(main, R.id.stvWatchSetting, WatchSettingActivity.class);

        Intent location = opens(settings, R.id.stvLocationMode, LocationModeActivity.class);
        assertTrue(location.hasExtra("current_user"));
        Intent classTime = opens(settings, R.id.stvDisableInClass, WatchSetTimeRangeActivity.class);
        assertEquals(0, classTime.getIntExtra("type", -1));
        // Hands the time-range screen's answer back as RESULT_OK with EXTRA_BOOLEAN true, which
        // the row must then show as opened.
        shadowOf(settings).receiveResult(classTime, Activity.RESULT_OK,
                new Intent().putExtra(WatchSettingActivity.EXTRA_BOOLEAN, true));
        assertEquals(str(R.string.opened), rightText(settings, R.id.stvDisableInClass));
        // Type 0 is used for the class-time row and type 1 for the special-time row, so a single
        // screen serves both.
        assertEquals(1, opens(settings, R.id.stvSpecialTime, WatchSetTimeRangeActivity.class).getIntExtra("type", -1));

        ListView watches = main.findViewById(R.id.menu_lv_holders);
        // Clicking position 1 makes the second watch current; the settings screen is then opened
        // again so it is built for that watch's type, where the location-mode row is hidden.
        watches.performItemClick(watches, 1, 1);
        WatchSettingActivity gen1 = fromSettings(main, R.id.stvWatchSetting, WatchSettingActivity.class);
        assertEquals(View.GONE, gen1.findViewById(R.id.stvLocationMode).getVisibility());
        opens(gen1, R.id.stvMotionReminder, SportRemindActivity.class);
        assertEquals("Max", ((HolderBean) opens(gen1, R.id.stvSceneMode, SceneModeActivity.class)
                .getSerializableExtra("current_holder")).getHolderName());
    }

    @Test
    public void autoAnswerSetOnAWatchWithoutParametersStaysSetAfterLeaving() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        // No values are seeded for this watch, so the screen must start with auto answer ticked.
        Store.Watch w = boundWatch(m, "3", "Lily");
        WatchSettingActivity settings = fromSettings(mainScreen(m, "secret1"), R.id.stvWatchSetting,
                WatchSettingActivity.class);
        assertTrue(box(settings, R.id.stvAutomaticAnswer).isChecked());

        box(settings, R.id.stvAutomaticAnswer).performClick();
        // Unticking stores answer 1 both locally and on the server; leaveAndReturn runs onPause
        // and onResume, and the switch must still be unticked after that reload.
        waitFor("auto answer off here", () -> DBAdapter.getHolderById(app(), w.id).getAnswer() == 1);
        assertEquals(1, w.values.get("answer"));
        leaveAndReturn(settings);
        assertFalse(box(settings, R.id.stvAutomaticAnswer).isChecked());
    }

    @Test
    public void aToggleTheServerDidNotTakeIsTurnedBack() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "15", "Lily").values.put("callLocation", true);
        WatchSettingActivity settings = fromSettings(mainScreen(m, "secret1"), R.id.stvWatchSetting,
                WatchSettingActivity.class);
        waitFor("the watch's settings", () -> box(settings, R.id.stvReportCallLocation).isChecked());

        // With the server stopped the toggle's request fails: the box ticks at once and must be
        // turned back once the failure comes in.
        server.stop();
        CheckBox refuse = box(settings, R.id.stvRefuseUnkown);
        refuse.performClick();
        assertTrue(refuse.isChecked());
        waitFor("the switch to turn back", () -> !refuse.isChecked());
    }

    @Test
    public void theSwitchesOfAnAndroidWatchLoadAndAreSent() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "21", "Lily");
        w.values.put("powerOffLocation", true);
        mainScreen(m, "secret1");
        // the intent SettingFrag makes for its watch-settings entry
        Intent intent = new Intent(app(), WatchSettingActivity.class)
                .putExtra("current_holder", DBAdapter.getCurrentHolder(app()))
                .putExtra("current_user", App.getUser(app()));
        // Built straight from the same extras the tab entry uses, so this watch type's screen is
        // checked without going through the tab.
        WatchSettingActivity settings = Robolectric.buildActivity(WatchSettingActivity.class, intent).setup().get();
        waitFor("the watch's settings", () -> box(settings, R.id.stvShutdownReportLocation).isChecked());

        box(settings, R.id.stvSavePower4Emergency).performClick();
        waitFor("power saving on the watch", () -> Boolean.TRUE.equals(w.values.get("electricProtect")));
    }
}
