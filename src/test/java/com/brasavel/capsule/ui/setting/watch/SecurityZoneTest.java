/*
 * Takes one safety zone through its life. The admin adds it from the empty list: names it, taps a
 * point on the Google map, and sets the radius, hours and weekdays. After saving, the test reopens
 * the list to check the row, edits the zone's name, and deletes the row with a swipe. The address
 * is checked against a coordinate string the test builds from the circle the map draws. zones
 * opens the list from settings, rows gives its ListView, and assertIcon compares the drawable
 * resource an ImageView was created from.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityZoneTest extends FeatureAppTest {

    @Test
    public void anAdminAddsAZoneOnTheMapEditsItAndDeletesIt() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        boundWatch(m, "2", "Tom");
        MainTabActivity main = mainScreen(m, "secret1");
        SecurityZoneListActivity list = zones(main);
        waitFor("the empty list", () -> list.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);

        click(list, R.id.act_abs_btn_right);
        SecurityZoneSetActivity add = next(SecurityZoneSetActivity.class);
        Dialog name = ShadowDialog.getLatestDialog(); // a new zone asks for its name first
        // The first name button picks the home name, which also sets icon_sec_zone_1.
        name.findViewById(R.id.dialog_edit_zone_btn_home1).performClick();
        name.findViewById(R.id.btn_alert_right).performClick();
        assertEquals(str(R.string.sec_home), text(add.getWindow().getDecorView(), R.id.sec_zone_tv_name));
        assertIcon(add.findViewById(R.id.sec_zone_icon_home), R.drawable.icon_sec_zone_1);

        View content = add.findViewById(R.id.sec_zone_layout_content);
        GoogleMap map = map(content);
        // The pause lets the map lay out before the tap at a third of the content's width and
        // height.
        idle(500);
        tap(mapView(content), content.getWidth() / 3f, content.getHeight() / 3f);
        // The tap must both draw a circle and fill in the address before the circle's centre is
        // read.
        waitFor("the address of the point", () -> !circles(map).isEmpty()
                && text(add.getWindow().getDecorView(), R.id.sec_zone_tv_address).length() > 0);
        LatLng centre = circles(map).get(0).getCenter();
        // For a centre of -33.86, 151.2 this gives "33.8600 S 151.2000 E"; Locale.US keeps the
        // decimal point a dot.
        String address = String.format(Locale.US, "%.4f %s %.4f %s", Math.abs(centre.latitude),
                centre.latitude < 0 ? "S" : "N", Math.abs(centre.longitude), centre.longitude < 0 ? "W" : "E");
        assertEquals(address, text(add.getWindow().getDecorView(), R.id.sec_zone_tv_address));
        ((SeekBar) add.findViewById(R.id.sec_zone_seekbar_radius)).setProgress(600);
        assertEquals("800 m", text(add.getWindow().getDecorView(), R.id.sec_zone_tv_right));

        click(add, R.id.sec_zone_layout_time);
        SecurityZoneTimeSettingActivity time = next(SecurityZoneTimeSettingActivity.class);
        // A new zone starts with 08:00-18:00.
        assertEquals("08:00-18:00", text(time.getWindow().getDecorView(), R.id.security_set_time));
        click(time, R.id.zone_set_time_layout);
        Dialog hours = ShadowDialog.getLatestDialog();
        // Turning the wheels to 7 and 19 gives 07:00-19:00.
        turn(hours.findViewById(android.R.id.content), R.id.start_time, 7);
        turn(hours.findViewById(android.R.id.content), R.id.end_time, 19);
        hours.findViewById(R.id.btn_add).performClick();
        // After boxes 0 and 6 are toggled, the summary must list Monday to Friday.
        click(time, id("security_set_rang_chk0"));
        click(time, id("security_set_rang_chk6"));
        screen(time, "security_zone_time");
        click(time, R.id.act_abs_btn_right);
        // The time screen's result is passed back to the add screen, whose repeat row then shows
        // the hours and days, each day followed by a space.
        returnResult(time, add);
        assertEquals("07:00-19:00 , Mon Tue Wed Thu Fri ", text(add.getWindow().getDecorView(), R.id.sec_zone_tv_repeat_time));
        screen(add, "security_zone_set");
        click(add, R.id.act_abs_btn_right);
        waitFor("the zone saved", add::isFinishing);
        assertEquals(str(R.string.secourity_add_succeed), lastToast());

        // The list is finished and reopened so its row comes from the saved zone.
        list.finish();
        SecurityZoneListActivity saved = zones(main);
        waitFor("the saved zone", () -> rows(saved).getChildCount() == 1);
        View row = rows(saved).getChildAt(0);
        assertEquals(str(R.string.sec_home), text(row, R.id.security_item_address_name));
        assertEquals(address, text(row, R.id.security_item_address_detail));
        assertEquals("800 m", text(row, R.id.security_item_radius));
        assertIcon(row.findViewById(R.id.security_user_head_image), R.drawable.icon_sec_zone_1);
        screen(saved, "security_zones");

        rows(saved).performItemClick(row, 0, 0);
        SecurityZoneSetActivity edit = next(SecurityZoneSetActivity.class);
        // The edit screen is titled edit and loads the zone's saved icon, hours and radius.
        assertEquals(str(R.string.edit), text(edit.getWindow().getDecorView(), R.id.act_abs_tr_tv));
        assertIcon(edit.findViewById(R.id.sec_zone_icon_home), R.drawable.icon_sec_zone_1);
        assertEquals("07:00-19:00 , Mon Tue Wed Thu Fri ", text(edit.getWindow().getDecorView(), R.id.sec_zone_tv_repeat_time));
        assertEquals("800 m", text(edit.getWindow().getDecorView(), R.id.sec_zone_tv_right));
        // The right button is pressed once before the name is changed and once after it; the
        // second press must save and finish the screen.
        click(edit, R.id.act_abs_btn_right);
        click(edit, R.id.sec_zone_layout_home);
        name = ShadowDialog.getLatestDialog();
        // The second name button picks the school name with icon_sec_zone_2.
        name.findViewById(R.id.dialog_edit_zone_btn_home2).performClick();
        name.findViewById(R.id.btn_alert_right).performClick();
        click(edit, R.id.act_abs_btn_right);
        waitFor("the zone saved", edit::isFinishing);
        assertEquals(str(R.string.secourity_edit_succeed), lastToast());

        saved.finish();
        SecurityZoneListActivity edited = zones(main);
        waitFor("the edited zone", () -> rows(edited).getChildCount() == 1);
        assertEquals(str(R.string.sec_school), text(rows(edited).getChildAt(0), R.id.security_item_address_name));
        assertIcon(rows(edited).getChildAt(0).findViewById(R.id.security_user_head_image), R.drawable.icon_sec_zone_2);

        // Swiping opens the row's menu; after the delete is confirmed, the empty-list layout must
        // show again.
        swipeAndTapMenu(rows(edited), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
        waitFor("the zone gone", () -> edited.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
    }

    private SecurityZoneListActivity zones(MainTabActivity main) {
        openEntry(main, R.string.security_setting);
        SecurityZoneListActivity list = next(SecurityZoneListActivity.class);
        // The pause gives the list's load time to run before the caller's first check.
        idle(500);
        return list;
    }

    private static ListView rows(SecurityZoneListActivity list) {
        return list.findViewById(R.id.listView);
    }

    private static void assertIcon(View image, int drawable) {
        assertEquals(drawable, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }
}
