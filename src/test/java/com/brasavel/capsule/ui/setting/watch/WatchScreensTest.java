package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.app.Dialog;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;
import com.brasavel.widget.wheel.WheelView;

import org.robolectric.shadows.ShadowDialog;

/** What the tests of the watch's profile, settings and QR code share. */
abstract class WatchScreensTest extends AppTest {
    /** A second member who follows the watch, not its admin. */
    protected Store.Member follower(Store.Watch w, String relation) {
        Store.Member f = member("dad@example.com", "secret2", "13900000001");
        w.members.put(f.id, relation);
        return f;
    }

    /** The settings tab of the main screen, then one of its entries, which starts the screen. */
    protected static <T extends Activity> T fromSettings(MainTabActivity main, int entry, Class<T> screen) {
        click(main, R.id.main_tab_setting);
        click(main, entry);
        return next(screen);
    }

    /** The wheel dialog on top: its wheel turned to the item, then OK. */
    protected static void choose(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wv_choose)).setCurrentItem(item);
        dialog.findViewById(R.id.setting_ok).performClick();
    }

    /** The person leaves the screen for another and comes back. */
    protected static void leaveAndReturn(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }
}
