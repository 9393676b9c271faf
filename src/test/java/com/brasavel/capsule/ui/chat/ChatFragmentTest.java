/*
 * Exercises the chat tab of the main screen against a watch on the server: history kept in the
 * phone's chat database, pushed and pulled messages, voice recording and playback, stickers, emoji
 * and text, failed and retried sends, alarm and picture rows, the call button and refused input.
 * Each test first calls chatWith to create the member, the watch and any history, then opens the
 * chat tab with mainScreenOnChat. Messages from the watch are posted to the server with
 * watchSends, and they reach the phone either when the chat loads them or when push delivers the
 * server's reply as a JPush broadcast. What the phone sent is read back from the server with
 * received(), and row states come straight from the chat database with state(). Rows are counted
 * from the newest message down by newest().
 */
package com.brasavel.capsule.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.server.StandInServer;
import com.brasavel.server.Store;
import com.google.gson.Gson;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/** The chat tab with a watch: the watch side of the server stand-in is the other end. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAmrMediaRecorder.class)
public class ChatFragmentTest extends AppTest {
    /**
     * Set by chatWith and used by the helpers that open the screen, query the server and read the
     * chat database.
     */
    private Store.Member m;
    private Store.Watch w;

    @Test
    public void theChatShowsHistoryNewMessagesAndOlderOnesOnPull() throws Exception {
        // Fifteen text rows are already on the phone before the screen opens.
        chatWith("21", 15);
        watchSends("msgType", "0", "msg", "Are you coming?"); // before the chat opens
        MainTabActivity main = mainScreenOnChat();
        // The chat first shows ten of the fifteen kept rows plus the new message, 10 + 1 = 11.
        waitFor("history and the new message", () -> list(main).getCount() == 11);
        assertEquals("Are you coming?", text(newest(main, 0)));

        push(watchSends("msgType", "0", "msg", "I am at school"));
        waitFor("the pushed message", () -> list(main).getCount() == 12);
        assertEquals("I am at school", text(newest(main, 0)));

        list(main).setSelection(0); // scrolled to the top
        idle(200);
        // A downward drag from the top of the list pulls in the remaining five older rows, 12 + 5
        // = 17.
        drag(main.findViewById(R.id.refresh_view), 10, 600);
        waitFor("older messages", () -> list(main).getCount() == 17);
        list(main).setSelection(0);
        idle(200);
        // After the pull the oldest kept row heads the list.
        assertEquals("Old 1", text(list(main).getChildAt(0)));
    }

    @Test
    public void holdingTheRecordButtonRecordsAndSendsAVoice() throws Exception {
        chatWith("18", 0);
        MainTabActivity main = mainScreenOnChat();
        View record = main.findViewById(R.id.ivRecord);
        // The press starts recording and shows the recording overlay at once.
        touch(record, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frag_chat_layout_record).getVisibility());
        // Two seconds of recording give the shadow recorder 2000 / 20 = 100 frames.
        idle(2000);
        // While the test holds the store's lock the send cannot finish, so the assertions and
        // screenshot in this block see the row still sending.
        synchronized (server.store) { // the server answers once the row is seen
            touch(record, MotionEvent.ACTION_UP, 10);
            idle(100);
            assertEquals(View.VISIBLE, newest(main, 0).findViewById(R.id.item_chat_progress).getVisibility());
            screen(main, "chat_voice_sending");
        }
        waitFor("the voice to be sent", () -> newest(main, 0).findViewById(R.id.item_chat_progress).getVisibility() == View.GONE);
        // The length label shows whole seconds with a double-prime mark.
        assertEquals("2″", ((TextView) newest(main, 0).findViewById(R.id.item_chat_tv_amr_length)).getText().toString());
        Map<String, Object> got = received().get(0);
        // received() passes through Gson, so the number comes back as a Double.
        assertEquals(1.0, got.get("msgType"));
        String url = (String) got.get("msg");
        // The message is the file's URL, and its last path segment is the key under which the
        // server stored the upload.
        byte[] kept = server.store.files.get(url.substring(url.lastIndexOf('/') + 1));
        assertEquals(6 + 100 * 32, kept.length); // the AMR file as recorded: 2 s of 20 ms frames
    }

    @Test
    public void aReceivedVoiceDownloadsAndPlaysOnTapAndASecondTapStopsIt() throws Exception {
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener keeps the shadow of each player the app creates, and the one-element array
        // lets the lambda assign it.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        // Every source reports 4000 ms and no preparation delay, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        chatWith("18", 0);
        MainTabActivity main = mainScreenOnChat();
        // Only "seconds" is sent, and the label below shows the 4 from it.
        push(watchSends("msgType", "1", "seconds", "4"));
        waitFor("the voice to download", () -> list(main).getCount() == 1
                && newest(main, 0).findViewById(R.id.ivUnreadFlag).getVisibility() == View.VISIBLE);
        assertEquals("4″", ((TextView) newest(main, 0).findViewById(R.id.item_chat_tv_amr_length)).getText().toString());

        newest(main, 0).findViewById(R.id.msgContent).performClick();
        idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(View.GONE, newest(main, 0).findViewById(R.id.ivUnreadFlag).getVisibility());
        // Playing the voice also updates its row's stored state, not only the flag on screen.
        assertEquals("2", state(0));

        newest(main, 0).findViewById(R.id.msgContent).performClick();
        idle(100);
        // The second tap stops playback; the test only requires that the player is no longer
        // started.
        assertTrue(player[0].getState() != ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void stickersAreSentFromBothStickerPages() throws Exception {
        chatWith("18", 0);
        MainTabActivity main = mainScreenOnChat();
        click(main, R.id.ivEmoji);
        idle(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emojiFrame).getVisibility());
        screen(main, "chat_stickers");
        // Page 0, position 2 is sent as "3", and below, page 1, position 1 as "10".
        clickSticker(main, 0, 2);
        ((ViewPager) main.findViewById(R.id.emojiViewPager)).setCurrentItem(1);
        idle(200);
        clickSticker(main, 1, 1);
        waitFor("both stickers to be sent", () -> received().size() == 2);
        assertEquals("3", received().get(0).get("msg"));
        assertEquals("10", received().get(1).get("msg"));
        // received() is read in send order, so index 1 is the second sticker.
        assertEquals(2.0, received().get(1).get("msgType"));
        waitFor("the rows to be sent", () -> newest(main, 0).findViewById(R.id.item_chat_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, newest(main, 0).findViewById(R.id.item_chat_img_expre).getVisibility());
    }

    @Test
    public void theSmartWatchGetsEmojiAndTextFromTheEmojiPageAndTheKeyboard() throws Exception {
        chatWith("21", 0);
        MainTabActivity main = mainScreenOnChat();
        // The call button is hidden for this type of watch, while the type used by
        // theWatchIsPhonedFromTheChatTab shows it.
        assertEquals(View.GONE, main.findViewById(R.id.ivCall).getVisibility());
        click(main, R.id.ivEmoji);
        idle(200);
        RecyclerView emoji = (RecyclerView) ((ViewPager) main.findViewById(R.id.emojiViewPager)).getChildAt(0);
        emoji.getChildAt(0).findViewById(R.id.ivExpre).performClick();
        emoji.getChildAt(1).findViewById(R.id.ivExpre).performClick();
        EditText input = (EditText) main.findViewById(R.id.etContent);
        // Each picked emoji adds its code and a comma to the input.
        assertEquals("101,102,", input.getText().toString());
        screen(main, "chat_emoji");
        // Child 19 of the emoji page holds the send button; the trailing comma is dropped from
        // what is sent.
        emoji.getChildAt(19).findViewById(R.id.btSend).performClick();

        input.setText("See you at five");
        // The keyboard's send action sends the text as a second message.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("emoji and text to be sent", () -> received().size() == 2);
        assertEquals(7.0, received().get(0).get("msgType"));
        assertEquals("101,102", received().get(0).get("msg"));
        assertEquals("See you at five", received().get(1).get("msg"));
        waitFor("the rows", () -> list(main).getCount() == 2);
        assertEquals("See you at five", text(newest(main, 0)));
    }

    @Test
    public void aFailedSendEndsFailedAndIsSentAgainOnRetry() throws Exception {
        chatWith("18", 0);
        MainTabActivity main = mainScreenOnChat();
        click(main, R.id.ivEmoji);
        idle(200);
        // With the server down the send fails and the row ends in the failed state.
        server.stop(); // no network
        clickSticker(main, 0, 0);
        waitFor("the row to fail", () -> newest(main, 0).findViewById(R.id.item_chat_fail).getVisibility() == View.VISIBLE);
        assertEquals("6", state(0));

        // A new server starts; copying accounts, tokens and watches keeps the logged-in session
        // and the watch valid, and reassigning the field makes received() read the new server.
        Store old = server.store; // the network is back
        server = StandInServer.start();
        server.store.accounts.putAll(old.accounts);
        server.store.tokens.putAll(old.tokens);
        server.store.watches.putAll(old.watches);
        newest(main, 0).findViewById(R.id.item_chat_fail).performClick();
        // The retry is confirmed in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
        waitFor("the row to be sent", () -> "5".equals(state(0)));
        // The retried sticker arrives at the new server as its first message.
        assertEquals("1", received().get(0).get("msg"));
        assertEquals(View.GONE, newest(main, 0).findViewById(R.id.item_chat_fail).getVisibility());
    }

    @Test
    public void tappingASendingVoiceAbortsIt() throws Exception {
        chatWith("18", 0);
        MainTabActivity main = mainScreenOnChat();
        View record = main.findViewById(R.id.ivRecord);
        // Holding the store's lock keeps the voice upload in progress while the row is tapped.
        synchronized (server.store) { // the upload waits on the server
            touch(record, MotionEvent.ACTION_DOWN, 10);
            idle(1500);
            touch(record, MotionEvent.ACTION_UP, 10);
            idle(100);
            newest(main, 0).findViewById(R.id.msgContent).performClick();
            idle(100);
            // Tapping a sending voice marks the row failed at once, without waiting for the
            // upload.
            assertEquals("6", state(0));
            assertEquals(View.VISIBLE, newest(main, 0).findViewById(R.id.item_chat_fail).getVisibility());
        }
        // After the lock is released the upload still reaches the server, so the abort only
        // affects the row on the phone.
        waitFor("the upload to end", () -> received().size() == 1);
    }

    @Test
    public void aLongPressOnAnAlarmRowDeletesItAndOpensNothing() throws Exception {
        // Two kept rows plus the pushed alarm make three rows.
        chatWith("21", 2);
        MainTabActivity main = mainScreenOnChat();
        push(watchSends("msgType", "4", "latitude", "22.54", "longitude", "114.06", "address", "Park Road 1"));
        waitFor("the alarm row", () -> list(main).getCount() == 3);
        View alarm = newest(main, 0).findViewById(R.id.msgContent);
        touch(alarm, MotionEvent.ACTION_DOWN, 10);
        // Holding past the long-press timeout makes this a long press, so the row's tap action
        // must not run.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        touch(alarm, MotionEvent.ACTION_UP, 10);
        idle(200);
        // No activity was started, so the long press did not also open the map.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Confirming the delete dialog removes the row and shows the success toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
        idle(200);
        assertEquals(str(R.string.sccg), lastToast());
        assertEquals(2, list(main).getCount());
        assertEquals("Old 2", text(newest(main, 0)));
    }

    @Test
    public void anAlarmRowOpensTheMapOfItsPointAndAPictureRowOpensThePicture() throws Exception {
        chatWith("21", 0);
        MainTabActivity main = mainScreenOnChat();
        // The alarm is left unpushed; the pushed picture makes the chat load both rows from the
        // server.
        watchSends("msgType", "4", "latitude", "22.54", "longitude", "114.06", "address", "Park Road 1");
        push(watchSends("msgType", "6"));
        waitFor("both rows", () -> list(main).getCount() == 2
                && newest(main, 0).findViewById(R.id.item_chat_progress).getVisibility() == View.GONE);
        // The picture loads in the background, so the test waits until the image view has a
        // drawable.
        waitFor("the picture", () -> ((ImageView) newest(main, 0).findViewById(R.id.item_chat_pic)).getDrawable() != null);
        screen(main, "chat_alarm_picture");

        // Index 1 from the newest is the alarm row, above the picture.
        newest(main, 1).findViewById(R.id.msgContent).performClick();
        Intent map = shadowOf(app()).getNextStartedActivity();
        assertEquals(PushMsgDetailMapActivity.class.getName(), map.getComponent().getClassName());
        PushMessageData point = (PushMessageData) map.getSerializableExtra("messagedata");
        assertEquals("22.54", point.getLatitude());
        // The map screen receives the row as a PushMessageData carrying the alarm's point and a
        // type of its own, 14.
        assertEquals(14, point.getType());

        newest(main, 0).findViewById(R.id.msgContent).performClick();
        // The picture opens in a ViewLagerImage dialog instead of a new activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ViewLagerImage);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theWatchIsPhonedFromTheChatTab() throws Exception {
        chatWith("18", 0);
        MainTabActivity main = mainScreenOnChat();
        click(main, R.id.ivCall);
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the watch's number directly with ACTION_CALL.
        assertEquals("tel:13800138000", call.getDataString());
    }

    @Test
    public void tooShortSlidOutAndSystemEmojiMessagesAreNotSent() throws Exception {
        chatWith("21", 0);
        MainTabActivity main = mainScreenOnChat();
        View record = main.findViewById(R.id.ivRecord);
        touch(record, MotionEvent.ACTION_DOWN, 10);
        // Releasing at once is too short a recording, so it only gives a toast.
        touch(record, MotionEvent.ACTION_UP, 10);
        assertEquals(str(R.string.record_time_short), lastToast());

        touch(record, MotionEvent.ACTION_DOWN, 10);
        idle(2000);
        // A negative y is above the button, so sliding there arms the cancel and changes the
        // overlay text.
        touch(record, MotionEvent.ACTION_MOVE, -200);
        assertEquals(str(R.string.release_figure_to_canel_send),
                ((TextView) main.findViewById(R.id.AudioRecord_Text)).getText().toString());
        // Releasing while still above the button cancels the send.
        touch(record, MotionEvent.ACTION_UP, -200);
        assertEquals(str(R.string.record_cacle_send), lastToast());

        touch(record, MotionEvent.ACTION_DOWN, 10); // the screen is left while recording
        idle(1000);
        // Pausing while recording and then waiting 16 s must still send nothing.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        idle(16000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        click(main, R.id.ivText);
        EditText input = (EditText) main.findViewById(R.id.etContent);
        // The text holds an emoji as a surrogate pair, which the input refuses with a toast.
        input.setText("Hi \uD83D\uDE00");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(str(R.string.chatContainsEmoji), lastToast());
        idle(500);
        // None of the four attempts left a row or reached the server.
        assertEquals(0, list(main).getCount());
        assertEquals(0, received().size());
    }

    /** A member with a watch of this type, and `history` text messages from it kept on the phone from before. */
    private void chatWith(String deviceType, int history) throws Exception {
        // The same member account and watch name are used in every test; only the watch type and
        // the history change.
        m = member("mum@example.com", "secret1", "13900000000");
        w = boundWatch(m, deviceType, "Lily");
        // The database is keyed by member id and watch id, so the rows belong to this member's
        // chat with this watch.
        ChatDatabase db = ChatDbFactory.createDbWrapper(app(), String.valueOf(m.id), String.valueOf(w.id));
        for (int i = 1; i <= history; i++) {
            ContentValues row = new ContentValues();
            row.put("msg_id", String.valueOf(i));
            row.put("direction", 0);
            // Times run from an hour ago plus i seconds, so "Old 1" is the oldest and the last row
            // is the newest.
            row.put("time", System.currentTimeMillis() - 3600000 + i * 1000);
            // Each row is stored received and with state 2, the same state a played voice row has
            // above.
            row.put("state", 2);
            row.put("type", 0);
            row.put("msg", "Old " + i);
            db.insert(row);
        }
    }

    private MainTabActivity mainScreenOnChat() {
        MainTabActivity main = mainScreen(m, "secret1");
        click(main, R.id.main_tab_chat);
        idle(500);
        return main;
    }

    /** The watch sends its members a message; the reply is the push for it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> watchSends(String... keyValues) throws Exception {
        // holderId goes first, and the caller's key-value pairs are copied in after it.
        String[] all = new String[keyValues.length + 2];
        all[0] = "holderId";
        all[1] = String.valueOf(w.id);
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        // The server gets one flat list of alternating keys and values.
        return (Map<String, Object>) server.call("watch/chat/send", all);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> received() {
        try {
            // The reply is written to JSON and read back as a plain List, so nested objects become
            // maps and numbers become Doubles, as the assertions expect.
            return new Gson().fromJson(new Gson().toJson(server.call("watch/chat/received", "holderId",
                    String.valueOf(w.id))), List.class);
        } catch (StandInServer.Fail e) {
            // Unchecked so callers and lambdas in waitFor need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The push as it reaches the phone. */
    private static void push(Map<String, Object> payload) {
        // The broadcast carries the JPush received action and the app's package as its category,
        // so it reaches the app's push receiver.
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory("com.brasavel.capsule");
        // The server's reply travels as the JSON extra, the way a real push carries it.
        intent.putExtra(JPushInterface.EXTRA_EXTRA, new Gson().toJson(payload));
        app().sendBroadcast(intent);
    }

    /** The state column of the n-th newest row in the chat database. */
    private String state(int fromNewest) {
        // With "_id DESC" the cursor runs from the newest row, so position 0 is the last row
        // inserted.
        Cursor c = ChatDbFactory.createDbWrapper(app(), String.valueOf(m.id), String.valueOf(w.id))
                .query(null, null, null, "_id DESC", null);
        c.moveToPosition(fromNewest);
        // The state is read as text, so callers compare with strings such as "6".
        String state = c.getString(c.getColumnIndex("state"));
        c.close();
        return state;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.msg_list);
    }

    /** The row drawn for the n-th newest message. */
    private static View newest(Activity a, int n) {
        // The short idle lets the list lay out new rows before its children are read.
        idle(50);
        ListView list = list(a);
        // Child views exist only for the visible rows; for example, with 12 rows, the first
        // visible at 5 and n = 0, the child is 12 − 1 − 0 − 5 = 6.
        return list.getChildAt(list.getCount() - 1 - n - list.getFirstVisiblePosition());
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tv_chat_message_text)).getText().toString();
    }

    private static void clickSticker(Activity a, int page, int position) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.emojiViewPager);
        // The pager's child order need not match the page order, so each grid is checked by its
        // adapter's pagerIndex.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (((StickerGridAdapter) grid.getAdapter()).pagerIndex == page) {
                // The click goes through the grid with the child's view and id, as a user's tap
                // would.
                grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
            }
        }
    }

    /** A finger on the view at height y (in the view's own coordinates). */
    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, and x is fixed at 10 with no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled once dispatched, as obtain requires.
        e.recycle();
    }

    private static void drag(View v, float fromY, float toY) {
        touch(v, MotionEvent.ACTION_DOWN, fromY);
        // Moves are sent every 50 px; from 10 to 600 that is 10, 60, …, 560, twelve moves, and the
        // release then lands at 600.
        for (float y = fromY; y <= toY; y += 50) {
            touch(v, MotionEvent.ACTION_MOVE, y);
        }
        touch(v, MotionEvent.ACTION_UP, toY);
    }
}
