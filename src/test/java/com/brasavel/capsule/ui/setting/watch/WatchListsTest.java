package com.brasavel.capsule.ui.setting.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;

import org.robolectric.shadows.ShadowDialog;

/** What the tests of a watch's lists share: an admin, a follower, and the settings tab's entries. */
abstract class WatchListsTest extends AppTest {
    protected Store.Member mum;
    protected Store.Member dad;
    protected Store.Watch w;

    /** A watch of the type with Mum as its admin and Dad following it, each with a phone number. */
    protected void watch(String deviceType) throws Exception {
        mum = member("mum@example.com", "secret1", "13900000001");
        mum.nickName = "Mum";
        dad = member("dad@example.com", "secret2", "13900000002");
        dad.nickName = "Dad";
        w = boundWatch(mum, deviceType, "Lily");
        w.members.put(dad.id, "1");
    }

    /** From the start: the member logs in, opens the settings tab and taps the entry with this label. */
    protected <T extends Activity> T open(Store.Member m, String password, int label, Class<T> type) {
        MainTabActivity main = mainScreen(m, password);
        click(main, R.id.main_tab_setting);
        idle(500);
        GridView grid = main.findViewById(R.id.gvMenus);
        for (int i = 0; i < grid.getCount(); i++) {
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid); // the cell as the grid shows it
            if (str(label).equals(cell.getText().toString())) {
                cell.performClick();
            }
        }
        return next(type);
    }

    /** The screen's list, once it shows this many rows. */
    protected static ListView list(Activity a, int rows) {
        ListView list = a.findViewById(R.id.listView);
        waitFor(rows + " rows", () -> list.getCount() == rows);
        idle(100);
        return list;
    }

    protected static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Swipes the row open to its menu and taps the menu's button. */
    protected static void swipeAndTap(ListView list, int position) {
        View row = row(list, position);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 5;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 20, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 250, y);
        touch(list, MotionEvent.ACTION_UP, x - 250, y);
        idle(300);
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps a button of the dialog on top. */
    protected static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    protected static boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The screen finished with its result, which goes back to the screen that started it. */
    protected static void back(Activity from, Activity to) {
        waitFor(from.getClass().getSimpleName() + " to finish", from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The screen the activity started for a result (a picker of another area) answers with this. */
    protected static void answer(Activity a, int resultCode, Intent data) {
        shadowOf(a).receiveResult(shadowOf(app()).getNextStartedActivity(), resultCode, data);
    }
}
