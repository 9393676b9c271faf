/*
 * Follows one person through the history screen for two watches. Positions are reported to the
 * server for today, yesterday and now; the main screen opens the history of the selected watch,
 * and days are chosen in the calendar popup. Each day is checked by its markers on the Google map,
 * its track as a polyline, the time, mode and address shown for a tapped point, and finally a day
 * with no positions. daysAgo builds the report times, and chooseDay taps the calendar's grid cell
 * for a date.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.map.MapAppTest;
import com.brasavel.server.Store;
import com.brasavel.utils.CommonUtils;
import com.brasavel.widget.CalendarView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryLocTest extends MapAppTest {

    @Test
    public void aDayChosenInTheCalendarShowsItsTrackAndItsPoints() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch ann = boundWatch(m, "8", "Ann"); // located by the server
        Store.Watch w = boundWatch(m, "2", "Tom");
        // Ann gets three positions this morning; the main screen starts on her, and her history
        // shows all three.
        report(ann, daysAgo(0, 7, 30), 22.5431, 114.0578, "0", 90, 20);
        report(ann, daysAgo(0, 9, 10), 22.5531, 114.0678, "0", 80, 20);
        report(ann, daysAgo(0, 11, 50), 22.5631, 114.0778, "0", 70, 20);
        // Tom gets four positions yesterday. The 11:05 one is dropped, so yesterday shows three
        // markers and a three-point track.
        report(w, daysAgo(1, 9, 0), 22.5431, 114.0578, "0", 90, 20);
        report(w, daysAgo(1, 10, 0), 22.5531, 114.0678, "0", 80, 20);
        report(w, daysAgo(1, 11, 0), 22.5631, 114.0778, "1", 70, 300);
        report(w, daysAgo(1, 11, 5), 22.5633, 114.0779, "1", 70, 300); // within 250 m of the last kept point
        // One position now, the only marker on Tom's first view, which is today.
        report(w, new Date(), 22.6000, 114.1000, "0", 60, 20);
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        waitFor("Ann's last position at home", () -> !markers(map(main.findViewById(R.id.mapFrame))).isEmpty());
        main.findViewById(R.id.row2Cloumn2Layout).performClick();
        HistoryLocActivity annsDay = next(HistoryLocActivity.class);
        GoogleMap annsMap = map(annsDay.findViewById(R.id.act_his_layout_content));
        waitFor("Ann's whole day", () -> markers(annsMap).size() == 3);
        annsDay.finish();

        ((ListView) main.findViewById(R.id.menu_lv_holders)).performItemClick(null, 1, 1); // Tom
        // Picking Tom in the holder menu makes him current before the history opens again.
        idle(1000);
        main.findViewById(R.id.row2Cloumn2Layout).performClick();
        HistoryLocActivity his = next(HistoryLocActivity.class);
        View content = his.findViewById(R.id.act_his_layout_content);
        GoogleMap map = map(content);
        waitFor("today's track", () -> markers(map).size() == 1);
        assertEquals(str(R.string.home_today), text(his.getWindow().getDecorView(), R.id.act_abs_tv_title));

        chooseDay(his, daysAgo(1, 0, 0));
        waitFor("yesterday's track", () -> markers(map).size() == 3);
        assertEquals(CommonUtils.getNowDateYMD(daysAgo(1, 0, 0)),
                text(his.getWindow().getDecorView(), R.id.act_abs_tv_title));
        // Turning on the line draws one polyline through yesterday's three kept points.
        content.findViewById(R.id.cb_line).performClick();
        assertEquals(3, polylines(map).get(0).getPoints().size());
        idle(100);
        screen(his, "history");

        PointF p = onScreen(map, new LatLng(22.5531, 114.0678));
        // Tapping just above the 10:00 point selects it and fills the time and address fields
        // below the map.
        tap(mapView(content), p.x, p.y - 10);
        assertEquals(str(R.string.home_yestoday) + " 10:00 " + str(R.string.location_jqdw),
                text(his.getWindow().getDecorView(), R.id.tv_location_mode));
        assertEquals("22.5531 N 114.0678 E, Northern eastern hemisphere",
                text(his.getWindow().getDecorView(), R.id.tv_adress));

        // Three days ago has no reports: the server's empty answer clears the markers and the
        // address.
        chooseDay(his, daysAgo(3, 0, 0));
        waitFor("the answer for a day without positions",
                () -> str(R.string.home_return_position_empty).equals(lastToast()));
        assertEquals(0, markers(map).size());
        assertEquals(str(R.string.map_no_adress), text(his.getWindow().getDecorView(), R.id.tv_adress));
    }

    /**
     * Today moved back by the given number of days and set to hour:minute with seconds at zero;
     * daysAgo(1, 11, 5) is yesterday at 11:05.
     */
    private static Date daysAgo(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    /** Opens the calendar from the title, pages to the day's month and taps the day. */
    private static void chooseDay(HistoryLocActivity his, Date date) {
        idle(1000); // a person's taps, not a double tap
        his.findViewById(R.id.act_abs_tv_title).performClick();
        idle(100);
        PopupWindow popup = ReflectionHelpers.getField(his, "mCalendarView");
        CalendarView calendar = popup.getContentView().findViewById(R.id.calendar);
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Pages left while the calendar's month is later, comparing months as year * 12 + month. A
        // shown 12Y + 0 against a day at 12(Y-1) + 11 differs by one, so it goes one page back.
        while (calendar.getYear() * 12 + calendar.getmonth() > day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH)) {
            popup.getContentView().findViewById(R.id.calendarLeft).performClick();
            idle(100);
        }
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Column of the 1st, counting Sunday as 0: a month starting on a Wednesday gives 3.
        int firstColumn = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // Week rows needed, rounded up: 3 + 31 days = 34, and (34 + 6) / 7 = 5.
        int rows = (firstColumn + first.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        // Grid index of the day: in that month the 10th is 3 + 10 - 1 = 12.
        int index = firstColumn + day.get(Calendar.DAY_OF_MONTH) - 1;
        float cellWidth = calendar.getWidth() / 7f;
        // The height is split into rows + 1 bands, and the + 1.5 below skips the first band above
        // the day rows.
        float cellHeight = calendar.getHeight() / (rows + 1f);
        // Taps the cell's centre: index 12 is column 5 and day row 1, so y is 2.5 bands down.
        tap(calendar, cellWidth * (index % 7 + 0.5f), cellHeight * (index / 7 + 1.5f));
    }
}
