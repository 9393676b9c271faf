package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.map.MapAppTest;
import com.brasavel.capsule.ui.setting.SettingFrag;
import com.brasavel.server.StandInServer;
import com.brasavel.server.Store;
import com.brasavel.widget.wheel.WheelView;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What the tests of a watch's features share: the settings tab's entries, lists and wheels as a person uses them. */
public abstract class FeatureAppTest extends MapAppTest {

    /** The settings tab, opened on the main screen. */
    protected static View settingTab(MainTabActivity main) {
        main.findViewById(R.id.main_tab_setting).performClick();
        idle(500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFrag) {
                return f.getView();
            }
        }
        throw new AssertionError("no settings tab");
    }

    /** Taps the settings tab's grid entry with this label. */
    protected static void openEntry(MainTabActivity main, int label) {
        GridView grid = settingTab(main).findViewById(R.id.gvMenus);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Integer.valueOf(label).equals(grid.getChildAt(i).getTag())) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        fail("no entry " + str(label) + " in the settings tab");
    }

    /** The watch's settings, opened from the settings tab. */
    protected static WatchSettingActivity watchSettings(MainTabActivity main) {
        settingTab(main).findViewById(R.id.stvWatchSetting).performClick();
        WatchSettingActivity settings = next(WatchSettingActivity.class);
        idle(500);
        return settings;
    }

    /** An id the screens look up by name (the week days' check boxes). */
    protected static int id(String name) {
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    /** The text on the right of a row of the watch's settings. */
    protected static String right(WatchSettingActivity settings, int row) {
        return String.valueOf(((TextView) ReflectionHelpers.getField(settings.findViewById(row), "rightTextView")).getText());
    }

    /** A finger sliding a list row to the left, which opens its swipe menu, then a tap on the menu's button. */
    protected static void swipeAndTapMenu(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        float right = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, right - 600, y, 0));
        idle(500);
        tap(list, right, y);
        idle(100);
    }

    /** What another member's phone sends the server (over HTTP, with that member's token); the reply's JSON. */
    protected String fromPhoneOf(Store.Member m, String path, String... keyValues) throws Exception {
        String token = "phone-of-" + m.id;
        server.store.tokens.put(token, m);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.HOST + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                reply.write(buf, 0, n);
            }
            return reply.toString("UTF-8");
        }
    }

    /** A wheel turned to an item (the wheel settles there as after a person's flick). */
    protected static void turn(Activity a, int wheel, int item) {
        turn(a.getWindow().getDecorView(), wheel, item);
    }

    protected static void turn(View root, int wheel, int item) {
        ((WheelView) root.findViewById(wheel)).setCurrentItem(item, true);
        idle(2000);
    }
}
