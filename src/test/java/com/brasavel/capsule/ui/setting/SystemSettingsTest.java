/*
 * Checks the update check in system settings and that its rows open their screens. The first check
 * answers that there is no newer version. After a release is published on the server, the next
 * check shows a dialog with the release notes. Confirming it starts DownloadService with the
 * release URL, and the service queues a DownloadManager request for that URL with a completion
 * notification. A third check only toasts that a download is under way and starts nothing.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.brasavel.capsule.R;
import com.brasavel.server.Store;
import com.brasavel.utils.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemSettingsTest extends SettingTest {
    @Test
    public void checkingForAnUpdateFindsNoneThenDownloadsANewerOne() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "18", "Lily");
        SystemSettingsActivity s = systemSettings(m, "secret1").get();
        screen(s, "system_settings");
        click(s, R.id.stvCheckUpdate);
        waitFor("the answer: no newer version", () -> str(R.string.checking_no_newversion).equals(lastToast()));

        // The call returns the URL under which the server offers the release file, which the
        // started service and the download request must both use.
        String url = (String) server.call("watch/appRelease", "version", "2", "content", "Faster maps",
                "file", "the app, version 2");
        // The dialog from before is remembered, so the wait below ends only when a new dialog
        // appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(s, R.id.stvCheckUpdate);
        waitFor("the new version's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster maps", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(url, service.getStringExtra("downloadUrl"));

        // The service is run by hand with startCommand, since Robolectric records started services
        // without running them.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the first one enqueued, which is the one the service made.
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());

        click(s, R.id.stvCheckUpdate); // the version is known now: no second check and no second download
        assertEquals(str(R.string.set_downloading), lastToast());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void itOpensProfileRemindersFeedbackAndAbout() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "18", "Lily");
        SystemSettingsActivity s = systemSettings(m, "secret1").get();
        assertEquals("Parent", ((android.widget.TextView) s.findViewById(R.id.tvNickname)).getText().toString());
        int[] rows = {R.id.userInfoLayout, R.id.stvMsgRemind, R.id.stvFeedback, R.id.stvAbout};
        Class<?>[] screens = {UserInfoActivity.class, AlarmRemindSetActivity.class, FeedBackActivity.class,
                AboutCapsuleActivity.class};
        // The rows and screens arrays run in parallel; each click's intent is taken off the
        // activity's shadow before the next click.
        for (int i = 0; i < rows.length; i++) {
            click(s, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
