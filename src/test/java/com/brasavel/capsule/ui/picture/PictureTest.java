/*
 * Tests the picture screens: the home tab, the album, the single picture, the preview, the baby
 * zone and the show screen. Each test has the server create pictures as though the watch took
 * them, opens screens through the UI and waits for asynchronous loads before asserting. The m and
 * w fields are filled lazily by home or picture, whichever runs first, so both work with one
 * member and one watch. dad and share read w, so they need it set beforehand. Album contents are
 * checked both on screen and through the activity's pictureBeanList read by reflection, and server
 * state through server.call.
 */
package com.brasavel.capsule.ui.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.StandInServer;
import com.brasavel.server.Store;
import com.brasavel.widget.listview.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends AppTest {
    /**
     * Created on first use by home or picture; a test that sets them itself, as the follower test
     * does, makes both skip their own setup.
     */
    private Store.Member m;
    private Store.Watch w;

    @Test
    public void theWatchAnswersARemotePhotoAndItsPictureShowsInTheAlbum() throws Exception {
        // Four pictures from the day before, at 10:00 through 10:03, so none of them is today's.
        for (int i = 0; i < 4; i++) {
            picture(1, i);
        }
        MainTabActivity main = home();
        // The home tab shows the count of recent pictures and replaces its pic_1 placeholder once
        // a picture has loaded.
        waitFor("the newest pictures on the home tab", () -> text(main, R.id.tvFileUpdateNum).equals("4"));
        waitFor("its picture", () -> shadowOf(((ImageView) main.findViewById(R.id.main_page_picture_1))
                .getDrawable()).getCreatedFromResId() != R.drawable.pic_1);
        screen(main, "home_pictures");

        click(main, R.id.row2Cloumn2Layout);
        // Commands from every poll are kept, so a command seen on an earlier poll still counts.
        List<String> commands = new ArrayList<>();
        waitFor("the command at the watch", () -> {
            commands.addAll(watchCommands());
            return commands.contains("takePic");
        });
        String taken = (String) server.call("watch/picture", "holderId", "" + w.id); // the watch takes it, uploads it

        BabyPictureActivity album = album(main);
        // The album's first day holds only the picture just taken, and the four older ones make up
        // the second day.
        assertEquals(Arrays.asList(taken), fileIds(album, 0));
        assertEquals(4, fileIds(album, 1).size());
        // Waits for the first thumbnail to finish loading before the screenshot.
        loaded(grid(days(album).getChildAt(0)).getChildAt(0).findViewById(R.id.gridView_picture));
        screen(album, "album_remote_photo");
    }

    @Test
    public void theAlbumShowsDaysLoadsMoreOfADayAndOlderDaysAndFavoursADay() throws Exception {
        // Eleven pictures today and one on each of the eight days before, nine days in all.
        for (int i = 0; i < 11; i++) {
            picture(0, i);
        }
        for (int d = 1; d <= 8; d++) {
            picture(d, 0);
        }
        BabyPictureActivity album = album(home());
        ListView days = days(album);
        assertEquals(7, days.getAdapter().getCount()); // a page is a week of days with pictures
        View today = days.getChildAt(0);
        assertEquals("Pictures from Lily: 11", text(today, R.id.picture_title));
        // A day shows at most nine pictures until its load-more button is pressed, so today's 11
        // show as 9.
        assertEquals(9, grid(today).getAdapter().getCount());
        loaded(grid(today).getChildAt(8).findViewById(R.id.gridView_picture));
        screen(album, "album");

        // Loading more fetches the remaining two, making 9 + 2 = 11, and the button hides once the
        // day is complete.
        today.findViewById(R.id.picture_load_more).performClick();
        waitFor("the rest of the day", () -> grid(today).getAdapter().getCount() == 11);
        assertEquals(View.GONE, today.findViewById(R.id.picture_load_more).getVisibility());

        today.findViewById(R.id.picture_favor).performClick();
        waitFor("the favour", () -> favoured(today.findViewById(R.id.picture_favor)));

        // Moves to the last of the seven loaded days. The pull-to-refresh view is itself the
        // scroll listener, so reporting it idle makes the album fetch the next page of two days,
        // giving 7 + 2 = 9.
        days.setSelection(6);
        idle(100);
        ((AbsListView.OnScrollListener) album.findViewById(R.id.baby_picture_list))
                .onScrollStateChanged(days, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the older days", () -> days.getAdapter().getCount() == 9);
    }

    @Test
    public void chosenPicturesArePreviewedAndSharedOrDeleted() throws Exception {
        // Three pictures from today at 10:01 to 10:03. Newest comes first, so positions 0, 1 and 2
        // hold c, b and a.
        String a = picture(0, 1);
        String b = picture(0, 2);
        String c = picture(0, 3);
        BabyPictureActivity album = album(home());
        menu(album, R.string.share);
        // In share mode, positions 0 and 2 (c and a) are picked and passed to the preview.
        pick(album, 0);
        pick(album, 2);
        screen(album, "album_share_mode");
        click(album, R.id.button_layout);
        PreviewPictureActivity preview = next(PreviewPictureActivity.class);
        GridView chosen = preview.findViewById(R.id.share_picture_list);
        assertEquals(2, chosen.getAdapter().getCount());
        loaded(chosen.getChildAt(0).findViewById(R.id.gridView_share));
        screen(preview, "preview");
        click(preview, R.id.act_abs_btn_right);
        // The share is wrapped in a chooser, so the send intent is its EXTRA_INTENT; it names no
        // package, leaving the target to the user.
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNull(send.getPackage());
        // The stream points to a local file that has content.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // Delete mode removes c, the newest, and the button bar hides afterwards.
        menu(album, R.string.delete);
        pick(album, 0);
        click(album, R.id.button_layout);
        waitFor("the album without it", () -> fileIds(album, 0).equals(Arrays.asList(b, a)));
        assertEquals(View.GONE, album.findViewById(R.id.button_layout).getVisibility());
    }

    @Test
    public void aSinglePictureSwipesThroughItsDaySavesSharesAndDeletesTheOneShown() throws Exception {
        String a = picture(0, 1);
        String b = picture(0, 2);
        String c = picture(0, 3);
        BabyPictureActivity album = album(home());
        BabySinglePictureActivity single = open(album, 0); // the newest, c
        ((ViewPager) single.findViewById(R.id.picture_pager)).setCurrentItem(1);
        // Gives the pager time to settle on page 1, which holds b.
        idle(1000);
        screen(single, "single_picture");

        click(single, R.id.single_picture_download);
        // The download is named after the file id of the picture on screen.
        File saved = new File(App.getAppSDDir() + "/download/" + b + ".jpg");
        waitFor("the picture saved", () -> saved.length() > 0);
        // A media scanner broadcast for the saved path is what tells the gallery about the file.
        waitFor("the gallery told", () -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && saved.getPath().equals(i.getData().getPath())));

        click(single, R.id.share_layout);
        PreviewPictureActivity preview = next(PreviewPictureActivity.class);
        // Only the picture on screen is passed on, and its URL carries b's file id.
        List<String> shown = preview.getIntent().getStringArrayListExtra("shareList");
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains("/file/" + b + "_")); // the picture on screen
        idle(100);
        click(preview, R.id.act_abs_btn_right);
        // Here the chooser itself is checked by its action rather than unwrapped.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app()).getNextStartedActivity().getAction());

        click(single, R.id.single_picture_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
        // The single view finishes after a confirmed delete, and handing its result back makes the
        // album drop b.
        waitFor("the delete", single::isFinishing);
        returnResult(single, album);
        assertEquals(Arrays.asList(c, a), fileIds(album, 0));
    }

    @Test
    public void aPictureSharedToTheBabyZoneShowsThereWithTheFavoursAndOnlyOnesOwnIsDeleted() throws Exception {
        MainTabActivity main = home();
        Store.Member dad = dad();
        String park = picture(0, 1);
        String swing = picture(0, 2);
        // The father shares the park picture from his own phone and favours it, so it starts with
        // one favour.
        Map<?, ?> post = share(dad, park, "Park", "A sunny day");
        server.call("paipai/favor", "memberId", "" + dad.id, "paipaiId", (String) post.get("paipaiId"), "fileId", park);

        BabySinglePictureActivity single = open(album(main), 0);
        // The mother's share of the swing lists first in the zone, with no favours yet.
        shareToZone(single, R.id.single_picture_zone, "Swing", "First time on the big swing");
        BabyCenterActivity zone = next(BabyCenterActivity.class);
        GridView grid = zone.findViewById(R.id.baby_center_picture_list);
        waitFor("the zone", () -> grid.getAdapter().getCount() == 2
                && text(zone, R.id.baby_center_baby_address).equals("First time on the big swing"));
        idle(100);
        assertEquals("Lily", text(zone, R.id.act_abs_tv_title));
        assertEquals(Arrays.asList("Swing", "0", "Park", "1"), Arrays.asList(text(grid.getChildAt(0), R.id.picture_name),
                text(grid.getChildAt(0), R.id.favor_sum), text(grid.getChildAt(1), R.id.picture_name),
                text(grid.getChildAt(1), R.id.favor_sum)));
        // The mother's favour is added to the father's: 1 + 1 = 2.
        grid.getChildAt(1).findViewById(R.id.image_favor).performClick();
        waitFor("the favour", () -> text(grid.getChildAt(1), R.id.favor_sum).equals("2"));
        loaded(zone.findViewById(R.id.baby_center_top_picture));
        loaded(grid.getChildAt(1).findViewById(R.id.gridView_picture));
        screen(zone, "baby_zone");

        // The viewer opens at the park picture, which is the father's; paging to 0 shows the
        // swing, which is hers.
        grid.getChildAt(1).findViewById(R.id.gridView_picture).performClick();
        CenterSinglePictureActivity picture = next(CenterSinglePictureActivity.class);
        assertEquals(View.GONE, picture.findViewById(R.id.center_picture_delete).getVisibility()); // dad's
        ((ViewPager) picture.findViewById(R.id.picture_pager)).setCurrentItem(0);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.center_picture_delete).getVisibility()); // her own
        idle(1000);
        screen(picture, "zone_picture");
        click(picture, R.id.center_picture_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
        waitFor("the delete", picture::isFinishing);
        // Returning the delete result makes the zone redraw with only the park picture left.
        returnResult(picture, zone);
        idle(100);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Park", text(grid.getChildAt(0), R.id.picture_name));
        assertEquals(R.drawable.icon_favor_small_pressed, shadowOf(((ImageView) grid.getChildAt(0)
                .findViewById(R.id.image_favor)).getDrawable()).getCreatedFromResId()); // still favoured after the redraw
    }

    @Test
    public void aZonePictureSharedAgainShowsOnItsOwnCountsItsViewAndTakesAFavour() throws Exception {
        MainTabActivity main = home();
        String swing = picture(0, 1);
        // The same picture is shared once beforehand from another phone, so after the in-app share
        // the zone holds it twice.
        Map<?, ?> post = share(m, swing, "Swing", "On the big swing");
        BabySinglePictureActivity single = open(album(main), 0);
        shareToZone(single, R.id.single_picture_zone, "Swing", "On the big swing");
        BabyCenterActivity zone = next(BabyCenterActivity.class);
        GridView grid = zone.findViewById(R.id.baby_center_picture_list);
        waitFor("the zone", () -> grid.getAdapter().getCount() == 2);
        idle(100);
        grid.getChildAt(0).findViewById(R.id.gridView_picture).performClick();
        CenterSinglePictureActivity picture = next(CenterSinglePictureActivity.class);

        click(picture, R.id.share_to_wechat_timeline);
        PreviewPictureActivity preview = next(PreviewPictureActivity.class);
        idle(100);
        click(preview, R.id.act_abs_btn_right);
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The timeline share goes through the preview, and its send intent is addressed to a fixed
        // package.
        assertEquals("com.tencent.mm", send.getPackage());

        // Sharing again from the zone viewer opens the show screen for the new share, with its
        // title and text.
        shareToZone(picture, R.id.share_to_weixiaobao, "Swing again", "Higher this time");
        ShowSinglePictureActivity show = next(ShowSinglePictureActivity.class);
        assertEquals("Swing again", text(show, R.id.single_picture_title));
        assertEquals("Higher this time", text(show, R.id.single_picture_content));
        // Clears earlier toasts so the success text seen next can only come from this favour.
        ShadowToast.reset();
        click(show, R.id.single_picture_favor);
        waitFor("the favour", () -> str(R.string.sucess).equals(lastToast()));
        screen(show, "show_picture");
        // The first share's view count has become 1 after it was opened once in the zone.
        Map<?, ?> top = (Map<?, ?>) server.call("paipai/centerTop", "memberId", "" + m.id,
                "paipaiId", (String) post.get("paipaiId"), "fileId", swing);
        assertEquals(1, top.get("veiwNum"));
    }

    @Test
    public void aFollowerCannotDeleteAndADayFavouredOnAnotherPhoneSaysSo() throws Exception {
        // Set here so the follower logs in rather than the owner, while the picture still belongs
        // to the owner's watch.
        m = member("mum@example.com", "secret1", "13900000000");
        w = boundWatch(m, "18", "Lily");
        Store.Member dad = dad();
        picture(0, 1);
        MainTabActivity main = mainScreen(dad, "secret2");
        idle(1000);
        BabyPictureActivity album = album(main);
        click(album, R.id.act_abs_btn_right);
        // A follower's menu offers sharing only, with no delete.
        assertEquals(Arrays.asList(str(R.string.share)), menuItems());

        // The day is favoured from another phone first, so the tap in the app is refused with the
        // already-favoured toast and the button stays unfavoured.
        server.call("picture/favorDay", "memberId", "" + dad.id, "holderId", "" + w.id, "day", LocalDate.now().toString());
        View favour = days(album).getChildAt(0).findViewById(R.id.picture_favor);
        favour.performClick();
        waitFor("the answer", () -> str(R.string.baby_picture_already_favor).equals(lastToast()));
        assertTrue(!favoured(favour));
    }

    /** Shares to the baby zone through the dialog the view opens. */
    private static void shareToZone(Activity a, int id, String title, String text) {
        click(a, id);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_share_title_et)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialog_share_content_et)).setText(text);
        dialog.findViewById(R.id.dialog_share_btn).performClick();
        // Waits until some activity has been started, which the caller then takes with next.
        waitFor("the share", () -> shadowOf(app()).peekNextStartedActivity() != null);
    }

    /** The mother with a watch that takes pictures (K7), on the home tab. */
    private MainTabActivity home() throws Exception {
        // Only on first use, so calling home after picture keeps the watch the pictures belong to.
        if (m == null) {
            m = member("mum@example.com", "secret1", "13900000000");
            w = boundWatch(m, "18", "Lily");
        }
        MainTabActivity main = mainScreen(m, "secret1");
        // Lets the home tab finish its first loads before it is used.
        idle(1000);
        return main;
    }

    /** The father, who follows the mother's watch. */
    private Store.Member dad() {
        Store.Member dad = member("dad@example.com", "secret2", "13900000001");
        // The follower is written straight into the watch's members map, keyed by his id.
        w.members.put(dad.id, "1");
        return dad;
    }

    /** The watch side: a picture taken `daysAgo` at 10:`minute`; its file id. */
    private String picture(int daysAgo, int minute) throws Exception {
        // Same lazy setup as home, so a test can create pictures before opening any screen.
        if (w == null) {
            m = member("mum@example.com", "secret1", "13900000000");
            w = boundWatch(m, "18", "Lily");
        }
        // The local date daysAgo back, at 10:minute in the default zone, as epoch milliseconds;
        // picture(1, 3), for example, is yesterday at 10:03.
        long time = LocalDate.now().minusDays(daysAgo).atTime(10, minute).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        return (String) server.call("watch/picture", "holderId", "" + w.id, "time", "" + time);
    }

    /** A member's share to the baby zone from another phone. */
    private Map<?, ?> share(Store.Member by, String fileId, String title, String text) throws Exception {
        // fileIds is sent as a bracketed list of one id; the returned map carries the new share's
        // paipaiId.
        return (Map<?, ?>) server.call("paipai/share", "memberId", "" + by.id, "holderId", "" + w.id,
                "fileIds", "[" + fileId + "]", "shareTitle", title, "shareDesc", text);
    }

    @SuppressWarnings("unchecked")
    private List<String> watchCommands() {
        try {
            return (List<String>) server.call("watch/commands", "holderId", "" + w.id);
        } catch (StandInServer.Fail e) {
            // The server's Fail is rethrown unchecked so this can run inside a waitFor lambda.
            throw new IllegalStateException(e);
        }
    }

    /** Taps the home tab's pictures; the album, loaded. */
    private static BabyPictureActivity album(MainTabActivity main) {
        click(main, R.id.main_page_picture_1);
        BabyPictureActivity album = next(BabyPictureActivity.class);
        // Ready once at least one day row is listed; the short idle lets the rows lay out.
        waitFor("the album", () -> days(album).getAdapter().getCount() > 0);
        idle(100);
        return album;
    }

    private static ListView days(BabyPictureActivity album) {
        return ((PullToRefreshListView) album.findViewById(R.id.baby_picture_list)).getRefreshableView();
    }

    private static GridView grid(View day) {
        return day.findViewById(R.id.picture_gridview);
    }

    /** The file ids the album holds for its n-th day. */
    private static List<String> fileIds(BabyPictureActivity album, int day) {
        List<String> ids = new ArrayList<>();
        // Reads the activity's own list by reflection, so the order is the one the album holds,
        // not what happens to be drawn.
        for (DayPictureBean p : ReflectionHelpers.<List<BabyPictureBean>>getField(album, "pictureBeanList")
                .get(day).getFileList()) {
            ids.add(p.getFileId());
        }
        return ids;
    }

    /** Taps the n-th picture of the first day. */
    private static void pick(BabyPictureActivity album, int n) {
        GridView grid = grid(days(album).getChildAt(0));
        idle(100);
        // Grid children are indexed by what is on screen, which matches n while the first day's
        // grid shows from its start.
        grid.performItemClick(grid.getChildAt(n), n, n);
    }

    private static BabySinglePictureActivity open(BabyPictureActivity album, int n) {
        pick(album, n);
        return next(BabySinglePictureActivity.class);
    }

    /** Chooses an item of the album's menu (the title bar's right button). */
    private static void menu(BabyPictureActivity album, int item) {
        click(album, R.id.act_abs_btn_right);
        // The menu is the latest popup, whose children are TextViews matched by label.
        ViewGroup items = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every item with a matching label is clicked; an unknown label clicks nothing.
            if (((TextView) items.getChildAt(i)).getText().toString().equals(str(item))) {
                items.getChildAt(i).performClick();
            }
        }
        idle(100);
    }

    private static List<String> menuItems() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            list.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        return list;
    }

    /** Waits for the picture in place of its placeholder colour. */
    private static void loaded(View image) {
        waitFor("the picture", () -> !(((ImageView) image).getDrawable() instanceof ColorDrawable));
        image.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // its fade in starts when drawn
        // The 500 ms idle lets the fade run to its end before a screenshot.
        idle(500);
    }

    private static boolean favoured(View favour) {
        // A favour button counts as favoured when its background was created from
        // icon_favor_pressed.
        return shadowOf(favour.getBackground()).getCreatedFromResId() == R.drawable.icon_favor_pressed;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same lookup as above, but inside a row or grid cell rather than a whole activity.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
