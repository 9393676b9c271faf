package com.brasavel.capsule.ui.setting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** What the settings area's tests share: the settings tab and system settings reached from the start. */
abstract class SettingTest extends AppTest {
    /** App's statics outlive a test in Robolectric's sandbox: no version checked yet. */
    @Before
    public void noVersionCheckedYet() {
        App.isHasVersion = "2";
        App.isDownload = false;
    }

    /** The settings tab, opened on the main screen. */
    static SettingFrag settingTab(MainTabActivity main) {
        main.findViewById(R.id.main_tab_setting).performClick();
        idle(500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFrag) {
                return (SettingFrag) f;
            }
        }
        throw new AssertionError("no settings tab");
    }

    /** System settings, opened from the settings tab of a member with a bound watch (kept to pause and resume). */
    ActivityController<SystemSettingsActivity> systemSettings(Store.Member m, String password) {
        settingTab(mainScreen(m, password)).getView().findViewById(R.id.stvSysSetting).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(SystemSettingsActivity.class, intent).setup();
    }

    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
