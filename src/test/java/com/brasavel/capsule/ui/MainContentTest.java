package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.brasavel.server.StandInServer;
import com.brasavel.server.Store;
import com.brasavel.widget.RemindDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainContentTest extends AppTest {
    @Test
    public void theHomeTilesOfAListeningWatchCallItShowStepsAndSendItsCommands() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        screen(main, "home-k7");

        assertEquals(new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:13800138000")).getData(),
                tile(main, R.id.row1Cloumn1Layout).getData());
        assertEquals(SportActivity.class.getName(), tile(main, R.id.row1Cloumn2Layout).getComponent().getClassName());

        click(main, R.id.row2Cloumn1Layout); // remote listening: the watch calls the member back
        // The reply shows as a RemindDialog naming the member's own number, the one the watch
        // calls back.
        waitFor("the reply", () -> ShadowDialog.getLatestDialog() instanceof RemindDialog);
        assertEquals(str(R.string.remote_call_tip, "13900000000"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvRmind)).getText().toString());
        click(main, R.id.row2Cloumn2Layout); // remote photo
        // The photo tile shows its progress bar while the request is pending.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pbRow2Cloumn2).getVisibility());
        // Both commands reach the watch in tap order. Listening carries the member's number; the
        // photo command carries nothing.
        assertEquals(Arrays.asList("rmon,13900000000", "takePic"), commandsAt(w, 2));
    }

    @Test
    public void theHomeTilesFollowTheTypeOfTheWatchChosenInTheSideMenu() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch k1 = boundWatch(m, "8", "Max");
        Store.Watch k8 = boundWatch(m, "21", "Ben");
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        // Max is type 8, whose tiles open the safe-zone list, the members and family numbers, and
        // the location history.
        choose(main, k1);
        assertEquals(SecurityZoneListActivity.class.getName(),
                tile(main, R.id.row1Cloumn2Layout).getComponent().getClassName());
        assertEquals(FollowMemberAndFamilyNumberActivity.class.getName(),
                tile(main, R.id.row2Cloumn1Layout).getComponent().getClassName());
        assertEquals(HistoryLocActivity.class.getName(),
                tile(main, R.id.row2Cloumn2Layout).getComponent().getClassName());

        choose(main, k8);
        screen(main, "home-k8c");
        // For Ben's type 21, the second tile of the second row shows the video-call icon.
        assertEquals(R.drawable.icon_fun_block_video_call,
                shadowOf(((ImageView) main.findViewById(R.id.ivRow2Cloumn2)).getDrawable()).getCreatedFromResId());
        Intent video = tile(main, R.id.row2Cloumn2Layout);
        assertEquals(AgoraVideoActivity.class.getName(), video.getComponent().getClassName());
        // The video screen gets the chosen watch's id in holderId; the default of 0 would mean no
        // id was passed.
        assertEquals(k8.id, video.getLongExtra("holderId", 0));
        click(main, R.id.row2Cloumn1Layout);
        // Listening on type 21 sends the same command as on type 18.
        assertEquals(Arrays.asList("rmon,13900000000"), commandsAt(k8, 1));
    }

    /** The watch side: waits until this many commands reached the watch; returns them. */
    @SuppressWarnings("unchecked")
    private List<String> commandsAt(Store.Watch w, int count) {
        // Each poll's results are added to got, so it grows until it holds at least count
        // commands; the list may end up with more than count.
        List<String> got = new ArrayList<>();
        waitFor("the commands at the watch", () -> {
            try {
                // StandInServer.Fail is checked and the supplier cannot throw it, so it is
                // rethrown unchecked, which ends the wait at once.
                got.addAll((List<String>) server.call("watch/commands", "holderId", "" + w.id));
            } catch (StandInServer.Fail e) {
                throw new IllegalStateException(e);
            }
            return got.size() >= count;
        });
        return got;
    }

    /** Taps the home tile; returns what it started. */
    private static Intent tile(MainTabActivity main, int id) {
        click(main, id);
        // getNextStartedActivity also removes the intent from the queue, so each call to tile sees
        // only what its own click started.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Chooses the watch in the side menu. */
    private static void choose(MainTabActivity main, Store.Watch w) {
        ListView menu = main.findViewById(R.id.menu_lv_holders);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches rows by holder id. If no row matches, nothing is clicked and the current
            // watch stays as it was.
            if (((com.brasavel.capsule.bean.HolderBean) menu.getAdapter().getItem(i)).getHolderId() == w.id) {
                // Passes no view, with both position and id set to i, which is enough to trigger
                // the list's item-click listener.
                menu.performItemClick(null, i, i);
            }
        }
        // Lets the switch to the chosen watch take effect before the tiles are read.
        idle(1000);
    }
}
