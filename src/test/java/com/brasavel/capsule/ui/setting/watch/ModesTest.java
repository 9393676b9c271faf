/*
 * Saves scene mode and the motion reminder through the UI, then reopens the screens to check that
 * the saved values load again. One test also reads the holder list the server returns to the
 * phone. The third test takes away admin rights after the first save. It then checks that a
 * refused quiet-hours change leaves the checkboxes and the hours row as they were. motionReminder
 * and quietHours hold the shared navigation and the dialog input.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Scene mode and the motion reminder with its quiet hours, from the watch's settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModesTest extends FeatureAppTest {

    @Test
    public void theSceneModeIsSavedAndShownAgain() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        boundWatch(m, "2", "Tom");
        MainTabActivity main = mainScreen(m, "secret1");
        WatchSettingActivity settings = watchSettings(main);
        click(settings, R.id.stvSceneMode);
        SceneModeActivity scene = next(SceneModeActivity.class);
        // A new watch starts with the general mode marked.
        assertEquals(View.VISIBLE, scene.findViewById(R.id.iv_general).getVisibility());
        click(scene, R.id.ll_mute);
        idle(100);
        screen(scene, "scene_mode");
        click(scene, R.id.act_abs_btn_right);
        waitFor("the mode saved", scene::isFinishing);

        // Settings is finished and reopened so its row text comes from freshly loaded data; the
        // test expects index 2 of the scene_mode array to be the label for mute.
        settings.finish();
        settings = watchSettings(main);
        assertEquals(app().getResources().getStringArray(R.array.scene_mode)[2], right(settings, R.id.stvSceneMode));
        click(settings, R.id.stvSceneMode);
        SceneModeActivity again = next(SceneModeActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_mute).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.iv_general).getVisibility());
    }

    @Test
    public void theMotionReminderAndItsQuietHoursAreSavedAndShownAgain() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        boundWatch(m, "2", "Tom");
        MainTabActivity main = mainScreen(m, "secret1");
        SportRemindActivity remind = motionReminder(main);
        // The quiet-hours row stays hidden until the static alert is checked.
        assertEquals(View.GONE, remind.findViewById(R.id.static_time_layout).getVisibility());
        click(remind, R.id.ck_sport);
        // The motion box saves as soon as it is clicked; waiting for the success toast keeps this
        // save finished before the static box starts the next one.
        waitFor("the reminder saved", () -> str(R.string.sos_set_succeed).equals(lastToast()));
        click(remind, R.id.ck_static);
        assertEquals(View.VISIBLE, remind.findViewById(R.id.static_time_layout).getVisibility());
        waitFor("the alert saved", () -> !ShadowDialog.getLatestDialog().isShowing());
        quietHours(remind, 22, 7);
        // Without the pause, the wait below could see the earlier dialog, already closed, and pass
        // before the hours are sent.
        idle(50); // the request starts
        waitFor("the hours saved", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Wheels turned to 22 and 7 are expected to show as 22:00 and 07:00 in the
        // set_disturb_time1 text.
        String hours = str(R.string.set_disturb_time1, "22:00", "07:00");
        assertEquals(hours, text(remind.getWindow().getDecorView(), R.id.tv_static_time));
        screen(remind, "motion_reminder");

        remind.finish();
        SportRemindActivity again = motionReminder(main);
        assertTrue(((CheckBox) again.findViewById(R.id.ck_sport)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.ck_static)).isChecked());
        assertEquals(hours, text(again.getWindow().getDecorView(), R.id.tv_static_time));
        // The holder list must carry all four values as quoted strings, so the server kept the
        // motion flag, the static flag and both hours.
        String holders = fromPhoneOf(m, "holder/list");
        assertTrue(holders, holders.contains("\"isMoveRemind\":\"true\"") && holders.contains("\"staticOpen\":\"true\"")
                && holders.contains("\"startHours\":\"22:00\"") && holders.contains("\"endHours\":\"07:00\""));
    }

    @Test
    public void quietHoursTheServerRefusesLeaveTheAlertAsItWas() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = boundWatch(m, "2", "Tom");
        SportRemindActivity remind = motionReminder(mainScreen(m, "secret1"));
        click(remind, R.id.ck_static);
        waitFor("the alert saved", () -> !ShadowDialog.getLatestDialog().isShowing());
        w.adminId = 0; // no longer the watch's admin on the server
        quietHours(remind, 9, 17);
        idle(50); // the request starts
        waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        // After the refusal, the static box stays checked and its row stays visible; the motion
        // box was never clicked in this test, so it stays unchecked.
        assertTrue(((CheckBox) remind.findViewById(R.id.ck_static)).isChecked());
        assertEquals(View.VISIBLE, remind.findViewById(R.id.static_time_layout).getVisibility());
        assertFalse(((CheckBox) remind.findViewById(R.id.ck_sport)).isChecked());
    }

    private static SportRemindActivity motionReminder(MainTabActivity main) {
        WatchSettingActivity settings = watchSettings(main);
        click(settings, R.id.stvMotionReminder);
        // Finishing settings right after the click still leaves the reminder to be started, and
        // repeated calls do not pile up settings screens.
        settings.finish();
        return next(SportRemindActivity.class);
    }

    /** The hours row's dialog: start and end hour wheels, then add. */
    private static void quietHours(SportRemindActivity remind, int start, int end) {
        click(remind, R.id.static_time_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wheels are looked up inside the dialog's content view; the numbers are wheel
        // positions, which here read as whole hours.
        turn(dialog.findViewById(android.R.id.content), R.id.start_time, start);
        turn(dialog.findViewById(android.R.id.content), R.id.end_time, end);
        dialog.findViewById(R.id.btn_add).performClick();
    }
}
