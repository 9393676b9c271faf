/*
 * Robolectric tests of video calls between the app and a watch over the Agora signalling and RTC
 * libraries. A WatchSide logs in as the watch's IMEI and records the callbacks it receives. This
 * lets the tests act as the watch, by accepting, refusing, inviting or joining a channel, and also
 * wait for what the app sent it. Outgoing calls start from the home tab's video tile through
 * dial(), and incoming ones through ring(). Setup resets the app's two call-service singletons,
 * and teardown destroys the call screen and logs every side out, so no session carries over into
 * the next test.
 */
package com.brasavel.capsule.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.StandInServer;
import com.brasavel.server.Store;

import io.agora.AgoraAPIOnlySignal;
import io.agora.IAgoraAPI;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCallTest extends AppTest {
    private Store.Member m;
    private Store.Watch w;
    private WatchSide watch;
    private WatchSide otherWatch;
    /**
     * Kept so teardown can pause, stop and destroy the screen built by callScreen(); only the
     * latest screen is held.
     */
    private ActivityController<? extends Activity> callScreen;

    /** The watch on the call service: logged in as its IMEI, with a camera that is on. */
    private static class WatchSide {
        /** the arguments of the last call of each signalling callback the watch got */
        final Map<String, Object[]> got = new ConcurrentHashMap<>();
        final AgoraAPIOnlySignal signal = new AgoraAPIOnlySignal(app(), "id");
        final RtcEngine rtc = RtcEngine.create(app(), "id", new IRtcEngineEventHandler() {
        });

        WatchSide(String imei) {
            // The dynamic proxy implements every ICallBack method at once: each call stores its
            // arguments under the method's name, replacing any earlier ones, and returns null, so
            // tests can wait on got.containsKey(name).
            signal.callbackSet((IAgoraAPI.ICallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IAgoraAPI.ICallBack.class}, (proxy, method, args) -> {
                        got.put(method.getName(), args == null ? new Object[0] : args);
                        return null;
                    }));
            signal.login("id", imei, null, 0, null);
            rtc.enableVideo();
        }
    }

    @Before
    public void watchOfVideoType() throws Exception {
        // the app makes its call service once per process, with the application of that time; each test has a new one
        for (Class<?> c : new Class<?>[]{SignalManager.class, MediaManager.class}) {
            // Reflection is needed because the field is private, and f.set(null, null) works only
            // because the field is static, so no object is passed.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        m = member("mum@example.com", "secret1", "13900000000");
        w = boundWatch(m, "21", "Lily");
    }

    /** The call screen the app started (as next() takes it), kept to be destroyed once it finished, as Android does. */
    private <T extends Activity> T callScreen(Class<T> type) {
        // Takes the intent the app started and builds the activity from it, because Robolectric
        // records starts without creating the screen; the class-name check fails at once if a
        // different screen was started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        callScreen = controller;
        return controller.get();
    }

    @After
    public void hangUpEverything() {
        if (callScreen != null) {
            // Runs the call screen through pause, stop and destroy, so its teardown runs before
            // the sessions below are ended.
            callScreen.pause().stop().destroy();
        }
        for (WatchSide side : new WatchSide[]{watch, otherWatch}) {
            if (side != null) {
                side.rtc.leaveChannel();
                side.signal.logout();
            }
        }
        // The app's own signalling and media sessions are ended too, through the same singletons
        // that the next test's setup clears.
        SignalManager.getInstance(App.appContext).logout();
        MediaManager.getInstance(App.appContext).leaveChannel();
        idle(100);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> watchSide(String path) {
        try {
            // Asks the test server what it holds for this watch's IMEI, such as pending video
            // requests or call records; a server failure becomes a test failure.
            return (List<Map<String, Object>>) server.call(path, "imei", w.imei);
        } catch (StandInServer.Fail e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From the start: the video tile of the home tab calls the watch, which the request wakes. */
    private AgoraVideoActivity dial() {
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        click(main, R.id.row2Cloumn2Layout);
        AgoraVideoActivity call = callScreen(AgoraVideoActivity.class);
        assertEquals("Lily", text(call, R.id.video_user_name));
        // The watch side is created only once the server holds a video request for it, like a
        // watch that the request wakes.
        waitFor("the video request to wake the watch", () -> !watchSide("watch/video/requests").isEmpty());
        watch = new WatchSide(w.imei);
        waitFor("the invite at the watch", () -> {
            idle(500); // the app joins the call 3 s after the server's reply
            return watch.got.containsKey("onInviteReceived");
        });
        // Argument 1 of onInviteReceived is the caller's account and argument 0 is the channel,
        // which the tests reuse to answer.
        assertEquals(m.account, watch.got.get("onInviteReceived")[1]);
        return call;
    }

    @Test
    public void theWatchAnswersAndTheMemberHangsUp() throws Exception {
        AgoraVideoActivity call = dial();
        assertEquals(str(R.string.callDialing), text(call, R.id.video_time));
        String channel = (String) watch.got.get("onInviteReceived")[0];
        // Acting as the watch, it accepts the invite, joins the signalling channel and then the
        // RTC channel; once its video arrives, the dialing dot hides and the timer starts.
        watch.signal.channelInviteAccept(channel, m.account, 0);
        watch.signal.channelJoin(channel);
        watch.rtc.joinChannel(null, channel, null, 0);
        waitFor("the watch's video", () -> call.findViewById(R.id.video_dial_dot).getVisibility() == View.GONE);
        waitFor("the call timer", () -> "00:01".equals(text(call, R.id.video_time)));
        screen(call, "video_call_outgoing");

        click(call, R.id.video_end_call);
        waitFor("the call record", () -> !watchSide("watch/video/records").isEmpty());
        idle(2000);
        assertTrue(call.isFinishing());
        // The record names the calling member by id.
        assertEquals(m.id, watchSide("watch/video/records").get(0).get("memberId"));
        waitFor("the end at the watch", () -> watch.got.containsKey("onInviteEndByPeer"));
    }

    @Test
    public void theWatchsVideoComingBackKeepsTheCall() throws Exception {
        AgoraVideoActivity call = dial();
        String channel = (String) watch.got.get("onInviteReceived")[0];
        watch.signal.channelInviteAccept(channel, m.account, 0);
        watch.signal.channelJoin(channel);
        watch.rtc.joinChannel(null, channel, null, 0);
        waitFor("the call timer", () -> "00:01".equals(text(call, R.id.video_time)));

        // Leaving and rejoining makes the watch's first remote frame arrive a second time, and the
        // call must stay open.
        watch.rtc.leaveChannel(); // the watch's video drops and comes back: its first frame again
        watch.rtc.joinChannel(null, channel, null, 0);
        idle(2000);
        assertFalse(call.isFinishing());
    }

    @Test
    public void aRefusalShowsBusyAndCloses() {
        AgoraVideoActivity call = dial();
        watch.signal.channelInviteRefuse((String) watch.got.get("onInviteReceived")[0], m.account, 0, "");
        waitFor("the busy notice", () -> ShadowToast.showedToast(str(R.string.callBusy)));
        idle(2000);
        assertTrue(call.isFinishing());
        // A refused call leaves no call record on the server.
        assertTrue(watchSide("watch/video/records").isEmpty());
    }

    @Test
    public void noAnswerInAMinuteCloses() {
        AgoraVideoActivity call = dial();
        // Fifty seconds in, the unanswered call is still open; by sixty seconds it has closed and
        // told the watch that it ended.
        idle(50000);
        assertFalse(call.isFinishing());
        idle(10000);
        assertTrue(call.isFinishing());
        waitFor("the end at the watch", () -> watch.got.containsKey("onInviteEndByPeer"));
    }

    @Test
    public void aHeadsetTurnsTheSpeakerOffAndOn() {
        dial();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The speaker is on during a call with no headset; the broadcast's state extra 1 means
        // plugged in and 0 means unplugged.
        assertTrue(audio.isSpeakerphoneOn());
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(100);
        assertFalse(audio.isSpeakerphoneOn());
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(100);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void aCallTheServerRefusesCloses() {
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        // Clearing the watch's members makes the server refuse the request, so the screen shows
        // the failure toast and finishes.
        w.members.clear(); // the member was taken off the watch meanwhile
        click(main, R.id.row2Cloumn2Layout);
        AgoraVideoActivity call = callScreen(AgoraVideoActivity.class);
        waitFor("the failure notice", () -> ShadowToast.showedToast(str(R.string.callSendRequestFail)));
        assertTrue(call.isFinishing());
    }

    @Test
    public void anInviteDuringACallIsRefused() throws Exception {
        dial();
        Store.Watch other = boundWatch(m, "21", "Max");
        otherWatch = new WatchSide(other.imei);
        // The second watch invites the member while the first call is still dialing; the app must
        // refuse the invite and start no incoming screen.
        otherWatch.signal.channelInviteUser(other.imei + "_1", m.account, 0);
        waitFor("the refusal at the other watch", () -> otherWatch.got.containsKey("onInviteRefusedByPeer"));
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    /** The watch calls the member: the call screen rings with the watch's name and photo, answer connects, hang up ends. */
    @Test
    public void theWatchCallsAndTheMemberAnswers() throws Exception {
        w.values.put("avatar", "lily.png");
        // The full avatar points to a 64 by 48 PNG kept in the store, and the photo check expects
        // the loaded bitmap to be 64 wide.
        w.values.put("fullAvatar", server.store.keepFile("lily.png", png(64, 48)));
        IncomingActivity in = ring();
        assertEquals("Lily", text(in, R.id.incoming_video_user_name));
        View photoView = in.findViewById(R.id.incoming_remote_view);
        waitFor("the watch's photo", () -> photoView.getBackground() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) photoView.getBackground()).getBitmap().getWidth());
        screen(in, "video_call_incoming");
        click(in, R.id.incoming_video_answer);
        waitFor("the accept at the watch", () -> watch.got.containsKey("onInviteAcceptedByPeer"));
        // The watch joins the RTC channel named in the accept callback; the timer then takes the
        // name view's place, so that view reads 00:01.
        watch.rtc.joinChannel(null, (String) watch.got.get("onInviteAcceptedByPeer")[0], null, 0);
        waitFor("the call timer", () -> "00:01".equals(text(in, R.id.incoming_video_user_name)));
        assertEquals(View.GONE, in.findViewById(R.id.incoming_video_answer).getVisibility());

        // Once the call has been answered, hanging up finishes the screen at once and sends the
        // watch an end rather than a refusal.
        click(in, R.id.incoming_video_hangup);
        assertTrue(in.isFinishing());
        waitFor("the end at the watch", () -> watch.got.containsKey("onInviteEndByPeer"));
    }

    @Test
    public void refusingTellsTheWatch() {
        IncomingActivity in = ring();
        // Before the call is answered, the hang-up button refuses the invite.
        click(in, R.id.incoming_video_hangup);
        assertTrue(in.isFinishing());
        waitFor("the refusal at the watch", () -> watch.got.containsKey("onInviteRefusedByPeer"));
    }

    /** From the start to the main screen, then the watch invites the member into a channel of its own. */
    private IncomingActivity ring() {
        mainScreen(m, "secret1");
        idle(1000);
        watch = new WatchSide(w.imei);
        // Naming the channel from the IMEI and the current time gives a new channel on each ring.
        String channel = w.imei + "_" + System.currentTimeMillis();
        watch.signal.channelJoin(channel);
        watch.signal.channelInviteUser(channel, m.account, 0);
        // peekNextStartedActivity leaves the intent in place for callScreen() to take.
        waitFor("the incoming call", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return callScreen(IncomingActivity.class);
    }
}
