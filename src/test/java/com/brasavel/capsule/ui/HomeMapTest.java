package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;

import com.brasavel.capsule.R;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.MapAppTest;
import com.brasavel.server.Store;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Date;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMapTest extends MapAppTest {

    /**
     * A stored fix 30 minutes old shows as one marker, coordinates in the address line and 80%
     * battery. After locate is tapped, the spinner and a toast show, and a fix reported now comes
     * back as a push. That push moves the marker, shows 60% battery and hides the spinner.
     */
    @Test
    public void theHomeMapShowsTheLastPositionAndTheOneTheWatchReportsWhenAsked() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        report(w, minutesAgo(30), 22.5431, 114.0578, "0", 80, 30);
        MainTabActivity main = mainScreen(m, "secret1");
        View home = main.findViewById(R.id.smallMapFrame);
        idle(1000);
        waitFor("the last position", () -> text(home, R.id.tv_address).startsWith("22.5431 N 114.0578 E"));
        screen(main, "home_map");
        GoogleMap map = map(home);
        assertEquals(1, markers(map).size());
        assertAt(markers(map).get(0), 22.5431, 114.0578);
        assertEquals("80%", text(home, R.id.tv_battery));

        home.findViewById(R.id.ivLocation).performClick();
        waitFor("the locate request", () -> home.findViewById(R.id.pbLocation).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.location_message_secend), lastToast());

        // report gives back a push only when a locate request is outstanding, which the
        // assertNotNull message states.
        Map<String, String> pushed = report(w, new Date(), 22.5500, 114.0600, "2", 60, 80);
        assertNotNull("a locate request makes the next fix pushed", pushed);
        push(pushed);
        waitFor("the new position", () -> text(home, R.id.tv_address).startsWith("22.5500 N 114.0600 E"));
        // Still one marker after the update: the new fix replaces the old one and does not add a
        // second.
        assertEquals(1, markers(map).size());
        assertAt(markers(map).get(0), 22.5500, 114.0600);
        assertEquals("60%", text(home, R.id.tv_battery));
        assertEquals(View.GONE, home.findViewById(R.id.pbLocation).getVisibility());
    }

    /**
     * For type 2 the locate goes by SMS to the watch's SIM: four digits, the command name and the
     * member's account with "@". Passing that exact text to the server as the watch's SMS lets the
     * next fix arrive as a push.
     */
    @Test
    public void aWatchAskedBySmsAnswersWithTheCodeTheServerGave() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = boundWatch(m, "2", "Tom");
        report(w, new Date(), 22.5431, 114.0578, "1", 50, 300);
        MainTabActivity main = mainScreen(m, "secret1");
        View home = main.findViewById(R.id.mapFrame);
        idle(1000);
        waitFor("today's last position", () -> text(home, R.id.tv_address).startsWith("22.5431 N"));

        home.findViewById(R.id.ivLocation).performClick();
        waitFor("the SMS to the watch", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(w.sim, sms.getDestinationAddress());
        // The account appears here with "@", although member() stored it with "$".
        assertTrue(sms.getText(), sms.getText().matches("\\d{4},u_sms_nowpos,dad@example.com"));

        // the watch obeys the SMS only with the code the server gave
        server.call("watch/smsLocate", "imei", w.imei, "text", sms.getText());
        push(report(w, new Date(), 22.5500, 114.0600, "0", 45, 20));
        waitFor("the new position", () -> text(home, R.id.tv_address).startsWith("22.5500 N"));
        assertAt(markers(map(home)).get(0), 22.5500, 114.0600);
    }

    @Test
    public void aFixAtZeroIsNoPositionAndALocateTheWatchNeverAnswersTimesOut() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        report(w, minutesAgo(5), 0, 0, "1", 80, 500);
        MainTabActivity main = mainScreen(m, "secret1");
        View home = main.findViewById(R.id.smallMapFrame);
        idle(1000);
        // Waits on the local database rather than the screen, because a zero fix gives the screen
        // nothing to show.
        waitFor("the fix", () -> DBAdapter.getLastPosition(app(), w.id) != null);
        idle(100);
        assertEquals(str(R.string.map_no_adress), text(home, R.id.tv_address));
        assertTrue(markers(map(home)).isEmpty());

        home.findViewById(R.id.ivLocation).performClick();
        waitFor("the locate request", () -> home.findViewById(R.id.pbLocation).getVisibility() == View.VISIBLE);
        // Advances the shadow looper's clock by 60 s without real waiting, which is long enough
        // for the app's locate timeout to fire.
        idle(60000);
        assertEquals(str(R.string.location_timeout), lastToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivLocation).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.pbLocation).getVisibility());
    }
}
