/*
 * Checks the positioning-mode screen. Saving tracking sends an SMS to the watch's SIM, and the
 * choice is shown when the screen is reopened. A save the server refuses shows the submit-failure
 * toast. Both tests reach the screen through locationMode, which returns only after the loading
 * dialog has closed.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationModeTest extends FeatureAppTest {

    @Test
    public void trackingIsSavedWithItsSmsToTheWatchAndShownAgain() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = boundWatch(m, "3", "Tom");
        // A preset frequency of 1 in the watch's values is expected to show the normal-frequency
        // mark on first load.
        w.values.put("frequency", 1);
        MainTabActivity main = mainScreen(m, "secret1");
        LocationModeActivity mode = locationMode(main);
        assertEquals(View.VISIBLE, mode.findViewById(R.id.iv_frequency_nomal).getVisibility());

        click(mode, R.id.ll_track);
        idle(100);
        screen(mode, "location_mode");
        click(mode, R.id.act_abs_btn_right);
        waitFor("the mode saved", mode::isFinishing);
        // Robolectric records the last text sent. It must go to the watch's SIM with a body of
        // four digits, the u_sms_tracking command and the member's email, separated by commas.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(w.sim, sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().matches("\\d{4},u_sms_tracking,dad@example\\.com"));

        // On reopening, the track mark replaces the normal-frequency one, so the saved mode is
        // what loads.
        LocationModeActivity again = locationMode(main);
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_track).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.iv_frequency_nomal).getVisibility());
    }

    @Test
    public void aRefusedModeSaysTheSavingFailed() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = boundWatch(m, "3", "Tom");
        LocationModeActivity mode = locationMode(mainScreen(m, "secret1"));
        // Clearing adminId only after the screen has loaded lets the details load and makes the
        // save request be refused.
        w.adminId = 0; // no longer the watch's admin on the server
        click(mode, R.id.ll_frequency_quick);
        click(mode, R.id.act_abs_btn_right);
        // The progress dialog closing marks the refused request as answered.
        waitFor("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(str(R.string.submit_failure), lastToast());
    }

    private static LocationModeActivity locationMode(MainTabActivity main) {
        openEntry(main, R.string.set_frag_positioning_mode);
        LocationModeActivity mode = next(LocationModeActivity.class);
        waitFor("the watch's details", () -> !ShadowDialog.getLatestDialog().isShowing());
        return mode;
    }
}
