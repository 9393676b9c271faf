/*
 * Exercises the message tab of the main screen against the server's store. Each test has a watch
 * raise pushes, opens the message list and waits for it to reach a row count. It then acts on rows
 * by pulling, tapping, long-pressing or pressing their buttons. Results are checked in the list
 * adapter, in the local database through DBAdapter, and in the server's record of the watch's
 * messages. The main field is set only by openMessages and read by showing, so showing needs
 * openMessages to have run first.
 */
package com.brasavel.capsule.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.PushFixture;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.server.Store;
import com.brasavel.widget.listview.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTabTest extends PushFixture {
    /**
     * Set again before each test by mumAndLily: the member, and the watch bound to her that raises
     * the messages.
     */
    private Store.Member mum;
    private Store.Watch lily;
    /**
     * Assigned in openMessages; showing and the tests read it, so it stays null until a list has
     * been opened.
     */
    private MainTabActivity main;

    /** Mum and her watch Lily. */
    @Before
    public void mumAndLily() throws Exception {
        mum = member("mum@example.com", "secret1", "13900000000");
        lily = boundWatch(mum, "18", "Lily");
    }

    /**
     * Logs in, switches to the message tab and returns the list once its adapter counts exactly
     * `rows` rows.
     */
    private ListView openMessages(int rows) {
        main = mainScreen(mum, "secret1");
        click(main, R.id.main_tab_msg);
        return showing(rows);
    }

    /** The message list, once it shows this many rows (a refresh starts a moment after the list shows). */
    private ListView showing(int rows) {
        // Advances the clock so the delayed refresh has begun before the count is polled.
        idle(200);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.msgPullListView))
                .getRefreshableView();
        waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
        // A further pause so the matched rows are laid out as child views, which the text helper
        // reads through getChildAt.
        idle(100);
        return list;
    }

    /**
     * getChildAt indexes visible child views, so `position` matches the adapter position only
     * while the list sits at its top.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * A downward drag at x=100 from y=10 to y=600 in ten 60-pixel moves, all with one timestamp,
     * which the pull-to-refresh list answers with a refresh.
     */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    @Test
    public void pullToRefreshLoadsTheWatchsMessagesIntoTheListAndTheDatabase() throws Exception {
        raise(lily, "12", "latitude", "22.543", "longitude", "114.057", "msg", "Lily is at school");
        ListView list = openMessages(1);
        screen(main, "messages");
        assertEquals("Lily is at school", text(list, 0, R.id.tv_content));

        // Raised after the list is open, so it appears only after the pull. The newer message then
        // sorts to row 0 and shows the message_electricity_shortage text with the watch's name.
        raise(lily, "17", "latitude", "22.544", "longitude", "114.058");
        pull(main.findViewById(R.id.msgPullListView));
        showing(2);
        assertEquals(str(R.string.message_electricity_shortage, "Lily"), text(list, 0, R.id.tv_content));
        // Both messages are written to the local database, not just held by the adapter.
        assertEquals(2, DBAdapter.getPushMessageDatas(app(), lily.id).size());
    }

    @Test
    public void choosingAnotherWatchShowsThatWatchsMessages() throws Exception {
        // A second bound watch appears in the holder menu at position 1.
        Store.Watch max = boundWatch(mum, "18", "Max");
        raise(lily, "12", "latitude", "22.543", "longitude", "114.057", "msg", "Lily is at school");
        raise(max, "12", "latitude", "22.6", "longitude", "114.1", "msg", "Max is at the park");
        raise(max, "17", "latitude", "22.6", "longitude", "114.1");
        ListView list = openMessages(1);
        assertEquals("Lily is at school", text(list, 0, R.id.tv_content));

        ListView watches = main.findViewById(R.id.menu_lv_holders);
        // Clicks the second holder entry; a null view is passed, and the listener copes with it.
        watches.performItemClick(null, 1, 1);
        assertEquals(0, list.getCount()); // Lily's row goes at once
        // The list is fetched again through showing, which also waits for the second watch's two
        // messages.
        list = showing(2);
        assertEquals(max.id, main.getmCurrentHolder().getHolderId());
        // The row with the text is at position 1 because it was raised before the other message
        // from this watch, and newer rows sort first.
        assertEquals("Max is at the park", text(list, 1, R.id.tv_content));
    }

    @Test
    public void openingAPositionRowShowsItsPointAndMarksItRead() throws Exception {
        raise(lily, "12", "latitude", "22.543", "longitude", "114.057", "msg", "Lily is at school");
        ListView list = openMessages(1);
        PushMessageData row = (PushMessageData) list.getAdapter().getItem(0);

        // The item click both starts the detail map and marks the row read.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent map = shadowOf(app()).getNextStartedActivity();
        assertEquals(PushMsgDetailMapActivity.class.getName(),
                map.getComponent().getClassName());
        PushMessageData shown = (PushMessageData) map.getSerializableExtra("messagedata");
        assertEquals("22.543", shown.getLatitude());
        assertEquals(1, row.getIsRead());
        // The read flag reaches the database too: once its only message is read, the watch's count
        // there falls to zero.
        assertEquals(0, DBAdapter.countAllPushData(app(), lily.id));
    }

    @Test
    public void aLongPressDeletesTheMessageOnTheServerAndInTheDatabase() throws Exception {
        Store.Member dad = member("dad@example.com", "secret2", "13700000000");
        raise(lily, "12", "latitude", "22.543", "longitude", "114.057", "msg", "Lily is at school");
        raise(lily, "4", "memberId", String.valueOf(dad.id)); // a system message: the follow request
        ListView list = openMessages(2);

        // Deletes the top row twice, going from two rows to one and then none. Each pass confirms
        // the dialog's OK button and checks that the adapter, the server and the database all hold
        // `left` messages.
        for (int left = 1; left >= 0; left--) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            // An effectively final copy, because `left` changes on each pass and the lambda cannot
            // capture it.
            int rows = left;
            waitFor("the row to go", () -> list.getAdapter().getCount() == rows);
            assertEquals(left, onServer(lily).size());
            assertEquals(left, DBAdapter.getPushMessageDatas(app(), lily.id).size());
        }
    }

    @Test
    public void theAdminAcceptsOneFollowRequestAndRefusesAnother() throws Exception {
        Store.Member dad = member("dad@example.com", "secret2", "13700000000");
        Store.Member gran = member("gran@example.com", "secret3", "13600000000");
        // Two follow requests from different members; the later one sorts to row 0.
        raise(lily, "4", "memberId", String.valueOf(dad.id));
        raise(lily, "4", "memberId", String.valueOf(gran.id));
        ListView list = openMessages(2);
        assertEquals("gran@example.com asks to follow Lily", text(list, 0, R.id.tv_content));

        // Accepting sets the row's state to 1 and adds that requester to the watch's members on
        // the server.
        list.getChildAt(0).findViewById(R.id.list_msg_btn_accept).performClick();
        waitFor("the answer", () -> ((PushMessageData) list.getAdapter().getItem(0)).getState() == 1);
        assertTrue(lily.members.containsKey(gran.id));
        // Refusing the other row sets its state to -1 and leaves that member out of the watch.
        list.getChildAt(1).findViewById(R.id.list_msg_btn_refuse).performClick();
        waitFor("the answer", () -> ((PushMessageData) list.getAdapter().getItem(1)).getState() == -1);
        idle(100);
        screen(main, "follow_requests");
        // Once answered, each row keeps only the pressed button, relabelled with the outcome, and
        // hides the other one.
        assertEquals(str(R.string.has_agreed), text(list, 0, R.id.list_msg_btn_accept));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.list_msg_btn_refuse).getVisibility());
        assertEquals(str(R.string.has_refuse), text(list, 1, R.id.list_msg_btn_refuse));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.list_msg_btn_accept).getVisibility());
        assertTrue(!lily.members.containsKey(dad.id));
        // Server messages come back as maps, so the state is read as a Number; the first one
        // raised is the refused request.
        assertEquals(-1, ((Number) onServer(lily).get(0).get("state")).intValue());
        // Of the two follow messages stored locally, only one ends in state 1.
        assertEquals(1, DBAdapter.getPushMessageByType(app(), lily.id, 4).stream()
                .filter(m -> m.getState() == 1).count());
    }

    @Test
    public void aPhotoMessageOpensTheViewerWhichSavesThePicture() throws Exception {
        // The image from png(64, 48) is sent as Base64 content; its width of 64 is checked again
        // after display and after saving.
        raise(lily, "52", "msg", "A photo from Lily's watch", "content", Base64.getEncoder().encodeToString(png(64, 48)));
        ListView list = openMessages(1);

        list.performItemClick(list.getChildAt(0), 0, 0);
        PhotoViewActivity viewer = next(PhotoViewActivity.class);
        ImageView shown = viewer.findViewById(R.id.ivPhoto);
        // The photo is decoded asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable.
        waitFor("the photo", () -> shown.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        screen(viewer, "photo");

        viewer.findViewById(R.id.ivDownload).performClick();
        assertEquals(str(R.string.sucess), lastToast());
        // The download button writes exactly one file under the download folder, with a name
        // beginning with the watch's imei and an underscore.
        File[] saved = new File(App.getAppSDDir(), "download").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith(lily.imei + "_"));
        assertEquals(64, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    @Test
    public void aVoiceRecordIsDownloadedAndPlayed() throws Exception {
        // Any bytes serve here; they only have to come back unchanged from the locally written
        // file.
        byte[] voice = "#!AMR\n a short recording".getBytes("UTF-8");
        raise(lily, "13", "content", Base64.getEncoder().encodeToString(voice));
        // Robolectric's media player needs media info for a data source before it can prepare.
        // Every source is given a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ListView list = openMessages(1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.list_msg_layout_sound).getVisibility());

        list.getChildAt(0).findViewById(R.id.list_msg_iv_record).performClick();
        // The adapter's own player is read by reflection so that its playing state and data source
        // can be checked.
        MediaPlayer player = ReflectionHelpers.getField(list.getAdapter(), "mediaPlayer");
        waitFor("the recording to play", player::isPlaying);
        // The greedy pattern strips everything up to the last slash, so a URL ending in /a/b.amr
        // leaves b.amr, the name the download is stored under in the Voice folder.
        String file = ((PushMessageData) list.getAdapter().getItem(0)).getFullTapUrl().replaceAll(".*/", "");
        File local = new File(CommonUtils.getDir(app()) + "Voice/" + file);
        assertTrue(Arrays.equals(voice, Files.readAllBytes(local.toPath())));
        // Playback must come from the downloaded file, not from the remote URL.
        assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(player).getDataSource());
    }
}
