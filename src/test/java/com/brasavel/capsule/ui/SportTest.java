/*
 * Checks the sport screen opened from the main screen's home tab, with step reports the watch sent
 * to the server for today and for yesterday. It checks the day shown, its steps, distance with its
 * unit, calories and goal, and the all-time step count. A goal set through the title-bar menu is
 * saved and shown on the page and on other days, and it is still there when the screen is
 * reopened. The previous and next day buttons move between the days, and next does not go past
 * today.
 */
package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.server.Store;
import com.brasavel.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SportTest extends AppTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000; the long literal keeps the product
     * from overflowing int arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void todaysStepsPastDaysAndTheGoal() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = boundWatch(m, "17", "Tom");
        steps(w, new Date(), 4000, 2800, "150.5");
        steps(w, new Date(System.currentTimeMillis() - DAY), 6000, 900, "230.25");
        MainTabActivity main = mainScreen(m, "secret1");
        SportActivity sport = sport(main);
        // 2800 metres is shown as "2.80" with the kilometre unit and the calories "150.5" as
        // "150.50". No goal has been set yet, so the goal line is empty.
        assertDay(sport, str(R.string.today), "4000", "2.80", str(R.string.unit_distance_km), "150.50", "");
        // The total adds both days: 4000 + 6000 = 10000.
        assertEquals("10000", text(sport, R.id.tvStepCount));

        click(sport, R.id.act_abs_btn_right);
        // The popup menu is a private field of the activity, so it is read by reflection; its
        // first entry sets the goal.
        PopupWindow menu = ReflectionHelpers.getField(sport, "menuView");
        ((android.view.ViewGroup) menu.getContentView()).getChildAt(0).performClick(); // set the goal
        Dialog goal = ShadowDialog.getLatestDialog();
        ((TextView) goal.findViewById(R.id.etContent)).setText("5000");
        goal.findViewById(R.id.positiveButton).performClick();
        // The goal is saved through the server, so the test waits until the formatted goal text
        // appears.
        waitFor("the goal saved", () -> text(sport, R.id.tvTargetSteps).equals(str(R.string.stepsGoal, 5000)));
        idle(600);
        screen(sport, "sport");

        click(sport, R.id.tvLastDay);
        waitFor("the day before", () -> text(sport, R.id.tvTodaySteps).equals("6000"));
        // Yesterday's 900 metres stay in metres with the plain distance unit, while 2800 switched
        // to km; the goal set today shows on this day too.
        assertDay(sport, CommonUtils.time2Date(System.currentTimeMillis() - DAY, "MM-dd"), "6000", "900",
                str(R.string.unit_distance), "230.25", str(R.string.stepsGoal, 5000));
        click(sport, R.id.tvNextDay);
        waitFor("today", () -> text(sport, R.id.tvTodaySteps).equals("4000"));
        // Today is the last day, so a further next keeps the calendar on today.
        click(sport, R.id.tvNextDay); // not past today
        idle(500);
        assertEquals(str(R.string.today), text(sport, R.id.tvCalendar));

        sport.finish();
        // A freshly opened screen still shows the goal of 5000, so it was kept beyond the first
        // activity.
        assertDay(sport(main), str(R.string.today), "4000", "2.80", str(R.string.unit_distance_km), "150.50",
                str(R.string.stepsGoal, 5000));
    }

    private SportActivity sport(MainTabActivity main) {
        // The second cell of the home tab's first row opens the sport screen.
        main.findViewById(R.id.row1Cloumn2Layout).performClick();
        SportActivity sport = next(SportActivity.class);
        // Both counts start at "0" until the server replies, so waiting for both to change ensures
        // the day's data and the total have loaded.
        waitFor("the day's and all steps", () -> !text(sport, R.id.tvTodaySteps).equals("0")
                && !text(sport, R.id.tvStepCount).equals("0"));
        return sport;
    }

    /** The watch reports what it counted on a day. */
    private void steps(Store.Watch w, Date day, int steps, int metres, String calories) throws Exception {
        // The date goes as a year-month-day string of the given day, and each number as text, the
        // way the watch side of the server takes them.
        server.call("watch/steps", "imei", w.imei, "date", CommonUtils.getNowDateYMD(day), "steps", "" + steps,
                "distance", "" + metres, "calory", calories);
    }

    private static void assertDay(SportActivity sport, String day, String steps, String distance, String unit,
                                  String calories, String goal) {
        assertEquals(day, text(sport, R.id.tvCalendar));
        assertEquals(steps, text(sport, R.id.tvTodaySteps));
        assertEquals(distance, text(sport, R.id.tvDistance));
        assertEquals(unit, text(sport, R.id.tvUnitDistance));
        assertEquals(calories, text(sport, R.id.tvCalorie));
        assertEquals(goal, text(sport, R.id.tvTargetSteps));
    }

    private static String text(SportActivity sport, int id) {
        // String.valueOf also copes with a null text instead of throwing.
        return String.valueOf(((TextView) sport.findViewById(id)).getText());
    }
}
