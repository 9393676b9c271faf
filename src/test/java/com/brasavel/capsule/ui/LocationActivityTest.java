/*
 * Tests LocationActivity, the single watch's map, reached in two ways. One test taps the home map
 * of a member whose watch has a fix from ten minutes ago. The other builds the activity straight
 * from the main screen's user and current holder, then recreates it. The checks cover the marker
 * and accuracy circle, the map-type toggle, the call intent to the SIM and the two links in the
 * navigation dialog.
 */
package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.map.MapFragment;
import com.brasavel.capsule.ui.map.MapAppTest;
import com.brasavel.server.Store;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationActivityTest extends MapAppTest {
    /**
     * Set by homeWithAPosition. Tests read it afterwards for the SIM number, so that method must
     * run first.
     */
    private Store.Watch w;

    /** Mum's watch with a position from ten minutes ago, shown on the home map. */
    private MainTabActivity homeWithAPosition() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        w = boundWatch(m, "18", "Lily");
        report(w, minutesAgo(10), 22.5431, 114.0578, "1", 70, 400);
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        // Waits for a marker rather than the address text, so the home map is populated before a
        // test taps it.
        waitFor("the last position", () -> !markers(map(main.findViewById(R.id.smallMapFrame))).isEmpty());
        return main;
    }

    @Test
    public void aTapOnTheHomeMapOpensTheWatchsMapToCallAndNavigateTo() throws Exception {
        View home = homeWithAPosition().findViewById(R.id.smallMapFrame);

        View mapView = mapView(home);
        // Taps at one sixth of the map view's width and one quarter of its height; that tap must
        // start LocationActivity.
        tap(home, mapView.getWidth() / 6f, mapView.getHeight() / 4f);
        LocationActivity location = next(LocationActivity.class);
        View content = location.findViewById(R.id.map_content);
        GoogleMap map = map(content);
        waitFor("the watch on the map", () -> !markers(map).isEmpty());
        screen(location, "location");
        assertAt(markers(map).get(0), 22.5431, 114.0578);
        assertNotNull("the avatar marker", markers(map).get(0).getIcon());
        // The fix was reported from a 400 m tower position (the 400 passed to report in
        // homeWithAPosition). The drawn circle is expected at 250 m, so the radius shown is 250
        // here, not 400.
        assertEquals("the accuracy circle, at most 250 m", 250, circles(map).get(0).getRadius(), 0);
        assertTrue(text(content, R.id.tv_location_mode).endsWith(str(R.string.location_mhdw)));
        assertEquals(View.VISIBLE, content.findViewById(R.id.act_map_tv_lbs_explain).getVisibility());

        // The map-type button toggles: the first tap gives satellite and the second returns to
        // normal.
        content.findViewById(R.id.act_map_btn_maptype).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        content.findViewById(R.id.act_map_btn_maptype).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        content.findViewById(R.id.ivCall).performClick();
        Intent call = shadowOf(location).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + w.sim, call.getDataString());

        // On this screen the location button opens a navigation chooser dialog; the next two
        // clicks pick its Google and Waze entries.
        content.findViewById(R.id.ivLocation).performClick();
        Dialog navigation = ShadowDialog.getLatestDialog();
        navigation.findViewById(R.id.gotoGoogleMap).performClick();
        Intent google = shadowOf(location).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, google.getAction());
        // The Google link carries the destination as latitude,longitude followed by a label of the
        // coordinates with N and E; only its start is compared.
        assertTrue(google.getDataString(), google.getDataString().startsWith(
                "http://maps.google.com/maps?f=d&source=s_d&daddr=22.5431,114.0578(22.5431N114.0578E"));
        navigation.findViewById(R.id.gotowazemap).performClick();
        // Unlike the Google link, the Waze link is compared in full.
        assertEquals("https://waze.com/ul?ll=22.5431,114.0578(22.5431,114.0578)&navigate=yes",
                shadowOf(location).getNextStartedActivity().getDataString());
    }

    /**
     * Builds LocationActivity with the extras the main screen would pass. recreate() destroys and
     * rebuilds it as a rotation would. Exactly one MapFragment must remain, and the rebuilt map
     * must show the watch again.
     */
    @Test
    public void theWatchsMapSurvivesARotation() throws Exception {
        MainTabActivity main = homeWithAPosition();
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class,
                new Intent(main, LocationActivity.class).putExtra("current_user", App.getUser(main))
                        .putExtra("current_holder", main.getmCurrentHolder())).setup();
        screen.recreate();
        // The controller holds the rebuilt instance after recreate, so get() is called only after
        // it.
        LocationActivity location = screen.get();
        assertEquals(1, location.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MapFragment).count());
        waitFor("the watch on the map", () -> !markers(map(location.findViewById(R.id.map_content))).isEmpty());
    }
}
