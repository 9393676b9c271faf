package com.brasavel.capsule.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.server.Store;
import com.brasavel.widget.listview.PullToRefreshListView;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Config puts Sounds in place of the stock SoundPool shadow for every test in this class, so each
 * pool the app builds is recorded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PushTest.Sounds.class)
public class PushTest extends PushFixture {

    /** Every SoundPool the app makes (the SOS tone plays on one made for it). */
    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        /**
         * A copy-on-write list, so sosPlayed can iterate it while a new pool is being added
         * without a ConcurrentModificationException.
         */
        static final List<Sounds> MADE = new CopyOnWriteArrayList<>();

        /**
         * Robolectric builds one shadow per SoundPool instance, so adding itself here records each
         * pool as it is made.
         */
        public Sounds() {
            MADE.add(this);
        }
    }

    /**
     * Scans every recorded pool, because the tone may play on any of them, not only the latest.
     */
    private static boolean sosPlayed() {
        for (Sounds s : Sounds.MADE) {
            if (s.wasResourcePlayed(R.raw.sos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every notification posted through the shadow NotificationManager of this application.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * Finds a notification by its EXTRA_TITLE. If two share a title, the first in the list wins.
     * No match fails the test with an AssertionError.
     */
    private static Notification notification(String title) {
        for (Notification n : notifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /**
     * Counts only broadcasts that carry both this action and the fixed category. A broadcast with
     * the right action but without the category does not match.
     */
    private static boolean broadcast(String action) {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && i.hasCategory("com.brasavel.Watch-U")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Max's push is delivered twice and Lily's once while Lily is the current watch. The duplicate
     * leaves one stored row. Tapping Max's notification switches the current holder to Max, shows
     * his single message and clears the new-message badge.
     */
    @Test
    public void aPushIsSavedOnceNotifiedAndItsTapOpensThatWatchsMessages() throws Exception {
        Store.Member mum = member("mum@example.com", "secret1", "13900000000");
        Store.Watch lily = boundWatch(mum, "18", "Lily");
        Store.Watch max = boundWatch(mum, "18", "Max");
        MainTabActivity main = mainScreen(mum, "secret1");
        // The main screen opens on Lily, so Max's push counts as another watch's and Lily's as the
        // current watch's.
        assertEquals(lily.id, main.getmCurrentHolder().getHolderId());

        Map<String, String> push = raise(max, "12", "latitude", "22.6", "longitude", "114.1", "msg", "Max is at the park");
        deliver(push);
        deliver(push); // the same push again
        deliver(raise(lily, "17", "latitude", "22.5", "longitude", "114.0"));
        // Three deliveries, but Max has only one stored row: the repeat of an identical push is
        // not stored again.
        assertEquals(1, DBAdapter.getPushMessageDatas(app(), max.id).size());
        assertTrue(broadcast("refresh_position"));
        assertTrue(broadcast(NotificationCenter.ACTION_TAB_NEW_CHANGED));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_msg_new).getVisibility()); // Lily's
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_abs_tr_unread).getVisibility()); // another watch's

        // Two notifications from three deliveries: one for Max and one for Lily, with none added
        // by the repeat.
        assertEquals(2, notifications().size());
        Notification maxs = notification(str(R.string.message_track_locaiton));
        assertEquals(str(R.string.message_location, "Max"), maxs.extras.getString(Notification.EXTRA_TEXT));
        maxs.contentIntent.send(); // the earlier notification still opens its watch
        Intent tap = shadowOf(app()).getNextStartedActivity();
        // Robolectric does not hand the started intent to an activity that is already running, so
        // the test calls onNewIntent on the main screen itself.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tap);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.msgPullListView)).getRefreshableView();
        // Idling first lets the list request start; the list reaches one row only after the
        // server's answer arrives on the looper.
        idle(200);
        waitFor("Max's messages", () -> list.getCount() == 1);
        assertTrue(list.isShown());
        assertEquals(max.id, main.getmCurrentHolder().getHolderId());
        assertEquals("Max is at the park", ((PushMessageData) list.getItemAtPosition(0)).getMsg());
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_msg_new).getVisibility());
    }

    /**
     * With the ringer volume up, a type 14 message for Lily opens SOSDialogActivity with her name,
     * the address carried in the push and the tone, and stores one unread push. Tapping Look opens
     * the map detail for that same server message, marks it read and finishes the dialog.
     */
    @Test
    public void anSosOpensTheDialogWithItsSoundAndLookShowsThePoint() throws Exception {
        Store.Member mum = member("mum@example.com", "secret1", "13900000000");
        Store.Watch lily = boundWatch(mum, "18", "Lily");
        mainScreen(mum, "secret1");
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0); // the ringer is on
        Map<String, String> push = raise(lily, "14", "latitude", "22.543", "longitude", "114.057",
                "address", "1 School Road");
        deliver(push);

        SOSDialogActivity sos = next(SOSDialogActivity.class);
        screen(sos, "sos");
        assertEquals(str(R.string.act_sos_meeage, "Lily"), ((TextView) sos.findViewById(R.id.tv_message)).getText());
        assertEquals("1 School Road", ((TextView) sos.findViewById(R.id.tv_adress)).getText().toString());
        waitFor("the SOS tone", PushTest::sosPlayed);
        assertEquals(1, DBAdapter.countAllPushData(app(), lily.id));

        sos.findViewById(R.id.btn_look).performClick();
        Intent map = shadowOf(app()).getNextStartedActivity();
        assertEquals(PushMsgDetailMapActivity.class.getName(), map.getComponent().getClassName());
        PushMessageData point = (PushMessageData) map.getSerializableExtra("messagedata");
        assertEquals("22.543", point.getLatitude());
        // The message id passed to the map equals the id of the first message the server keeps for
        // Lily, which ties the detail to the raised message.
        assertEquals(onServer(lily).get(0).get("messageId"), point.getMessageId());
        assertEquals(0, DBAdapter.countAllPushData(app(), lily.id)); // read
        assertTrue(sos.isFinishing());
    }

    /**
     * Three deliveries under different settings. First, quiet hours cover now and forced ring is
     * on. Second, quiet hours are off, the ringer is muted and forced ring is off. Third, the same
     * muted ringer with forced ring on.
     */
    @Test
    public void theSosToneIsSilentInQuietHoursAndForcedOnAMutedPhone() throws Exception {
        Store.Member mum = member("mum@example.com", "secret1", "13900000000");
        Store.Watch lily = boundWatch(mum, "18", "Lily");
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Cleared so the isEmpty checks below see only pools that this test makes.
        Sounds.MADE.clear();
        Calendar now = Calendar.getInstance();
        AppSetDB.setAppDisturb(app(), true);
        // The window runs from the hour before now to 59 minutes past the next hour, so it always
        // covers the current time. For example, at 00:30 the hour is 0, which gives (0+23)%24 = 23
        // and (0+1)%24 = 1, so the window is 23:00-1:59 across midnight.
        AppSetDB.setDisturbTime(app(), (now.get(Calendar.HOUR_OF_DAY) + 23) % 24 + ":00-"
                + (now.get(Calendar.HOUR_OF_DAY) + 1) % 24 + ":59");
        AppSetDB.setForeRing(app(), true);
        deliver(raise(lily, "14", "latitude", "22.5", "longitude", "114.0"));
        // A real pause rather than looper idling. The check is that no pool appears within it.
        Thread.sleep(1000);
        assertTrue(Sounds.MADE.isEmpty()); // quiet hours win

        AppSetDB.setAppDisturb(app(), false);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        AppSetDB.setForeRing(app(), false);
        deliver(raise(lily, "14", "latitude", "22.5", "longitude", "114.0"));
        Thread.sleep(1000);
        assertTrue(Sounds.MADE.isEmpty()); // a muted phone stays silent

        AppSetDB.setForeRing(app(), true);
        deliver(raise(lily, "14", "latitude", "22.5", "longitude", "114.0"));
        waitFor("the forced SOS tone", PushTest::sosPlayed);
        // The forced tone raises the music stream to the ring stream's maximum, so it is heard
        // although the ringer volume was set to 0.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The alias is read from the library's static sAlias field. It holds the member's id as text
     * after login and is cleared after exitToLogin.
     */
    @Test
    public void thePushAliasIsSetAtLoginAndClearedAtLogout() throws Exception {
        Store.Member mum = member("mum@example.com", "secret1", "13900000000");
        boundWatch(mum, "18", "Lily");
        MainTabActivity main = mainScreen(mum, "secret1");
        // Runs pending main-looper work before the field is read.
        idle(100);
        assertEquals(String.valueOf(mum.id), ReflectionHelpers.getStaticField(JPushInterface.class, "sAlias"));

        App.exitToLogin(main); // what the logout of the system settings does
        idle(100);
        assertEquals("", ReflectionHelpers.getStaticField(JPushInterface.class, "sAlias"));
    }
}
