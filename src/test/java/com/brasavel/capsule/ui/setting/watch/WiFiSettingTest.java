/*
 * Robolectric tests of the watch's Wi-Fi list. Before each test the phone's Wi-Fi is switched off
 * and the shadow WifiManager is given two scan results, one secured and one open. The tests search
 * from the screen, pick a network from the results or type one into the footer row, fill in the
 * password dialog, and then reopen the screen to check what the watch kept. They also check that
 * the watch turns down an empty name, a name it already has and a fourth network. Helpers reach
 * rows by child index after a short idle so layout has run, and read dialogs through ShadowDialog.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WiFiSettingTest extends FeatureAppTest {
    /**
     * Shared by the setup and connectTo(), which changes this same manager's state partway through
     * a test.
     */
    private WifiManager wifi;

    /** What the phone's Wi-Fi finds around it (it is switched off until the app needs it). */
    @Before
    public void networksAround() {
        wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        List<ScanResult> found = new ArrayList<>();
        // The capabilities string is what marks a network as secured: the WPA2 entry must show the
        // lock icon and the bare [ESS] entry must not, as the first test checks.
        found.add(network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
        found.add(network("Cafe", "[ESS]", -70));
        shadowOf(wifi).setScanResults(found);
    }

    @Test
    public void anAdminAddsANetworkFoundByThePhoneEditsItAndDeletesIt() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000001");
        boundWatch(m, "18", "Lily");
        MainTabActivity main = mainScreen(m, "secret1");
        WiFiSettingActivity screen = wifiSetting(main);
        click(screen, R.id.ivSearch);
        // The count includes the footer row for typing a network by name, so two scan results give
        // three rows.
        waitFor("the networks found", () -> rows(screen).getCount() == 3); // two networks and the footer
        // Searching must not switch the phone's Wi-Fi on.
        assertFalse(wifi.isWifiEnabled());
        assertEquals("HomeNet", ssid(screen, 0));
        assertEquals(View.VISIBLE, rows(screen).getChildAt(0).findViewById(R.id.ivEncrypted).getVisibility());
        assertEquals(View.GONE, rows(screen).getChildAt(1).findViewById(R.id.ivEncrypted).getVisibility());

        Dialog dialog = tapRow(screen, 0);
        assertEquals("HomeNet", String.valueOf(((TextView) dialog.findViewById(R.id.tvTitle)).getText()));
        dialog.findViewById(R.id.btn_alert_right).performClick();
        // Confirming with an empty password keeps the dialog open and shows a toast instead of
        // sending anything.
        assertEquals(str(R.string.wifi_setting_failed_pwd_empty), lastToast());
        ((TextView) dialog.findViewById(R.id.etSSIDPWD)).setText("secret99");
        dialog.findViewById(R.id.btn_alert_right).performClick();
        // Once added, the row belongs to the watch and loses its signal-level icon, which is how
        // it differs from a scan result.
        waitFor("the network added", () -> !ShadowDialog.getLatestDialog().isShowing()
                && rows(screen).getChildAt(0).findViewById(R.id.ivWiFiSignalLevel).getVisibility() == View.GONE);
        screen(screen, "wifi_setting");

        dialog = tapRow(screen, 0);
        assertEquals("secret99", String.valueOf(((TextView) dialog.findViewById(R.id.etSSIDPWD)).getText()));
        ((TextView) dialog.findViewById(R.id.etSSIDPWD)).setText("secret100");
        dialog.findViewById(R.id.btn_alert_right).performClick();
        waitFor("the network saved", () -> !ShadowDialog.getLatestDialog().isShowing());

        screen.finish();
        // Finishing and reopening makes the screen load the watch's networks again, so the edited
        // password must come from the saved list: one network plus the footer gives two rows.
        WiFiSettingActivity again = wifiSetting(main);
        waitFor("the watch's networks", () -> rows(again).getCount() == 2);
        assertEquals("HomeNet", ssid(again, 0));
        dialog = tapRow(again, 0);
        assertEquals("secret100", String.valueOf(((TextView) dialog.findViewById(R.id.etSSIDPWD)).getText()));
        // The left button closes the dialog without saving.
        dialog.findViewById(R.id.btn_alert_left).performClick();

        // A long press offers deletion; after confirming, only the footer row remains, and
        // reopening shows that the deletion was kept.
        longPress(rows(again), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
        waitFor("the network deleted", () -> rows(again).getCount() == 1);
        again.finish();
        WiFiSettingActivity empty = wifiSetting(main);
        idle(500);
        assertEquals(1, rows(empty).getCount());

        // With the phone connected to a secured network it knows, that network is listed first
        // after a search, yet confirming with no password still keeps the dialog open.
        connectTo("HomeNet", WifiConfiguration.KeyMgmt.WPA_PSK); // the phone's own network has a password
        click(empty, R.id.ivSearch);
        waitFor("the phone's network first", () -> rows(empty).getCount() == 3);
        dialog = tapRow(empty, 0);
        dialog.findViewById(R.id.btn_alert_right).performClick();
        assertTrue("a password is asked", dialog.isShowing());
        dialog.dismiss();
        // An open network that the phone is on is added at once, with no password.
        connectTo("Cafe", WifiConfiguration.KeyMgmt.NONE); // an open one asks for none
        click(empty, R.id.ivSearch);
        waitFor("the phone's network first", () -> "Cafe".equals(ssid(empty, 0)));
        tapRow(empty, 0).findViewById(R.id.btn_alert_right).performClick();
        waitFor("the open network added", () -> !ShadowDialog.getLatestDialog().isShowing()
                && rows(empty).getChildAt(0).findViewById(R.id.ivWiFiSignalLevel).getVisibility() == View.GONE);
    }

    @Test
    public void aWatchKeepsThreeNetworksWithDifferentNames() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000001");
        boundWatch(m, "18", "Lily");
        WiFiSettingActivity screen = wifiSetting(mainScreen(m, "secret1"));
        // Traced in order: the first One is added, Two is added, the second One is a duplicate,
        // the empty name is rejected, Three fills the third slot and Four goes over the limit. The
        // list ends with three networks plus the footer.
        for (String name : new String[]{"One", "Two", "One", "", "Three", "Four"}) {
            int before = rows(screen).getCount();
            Dialog dialog = tapRow(screen, before - 1); // the footer: a network by its name
            ((TextView) dialog.findViewById(R.id.etSSID)).setText(name);
            ((TextView) dialog.findViewById(R.id.etSSIDPWD)).setText("pass");
            dialog.findViewById(R.id.btn_alert_right).performClick();
            idle(100);
            if (name.equals("One") && before > 1) {
                assertEquals(str(R.string.wifi_setting_failed_existed), lastToast());
            } else if (name.isEmpty()) {
                assertEquals(str(R.string.wifi_setting_failed_ssid_empty), lastToast());
            } else if (name.equals("Four")) {
                assertEquals(str(R.string.wifi_setting_failed_exceeded), lastToast());
            } else {
                waitFor(name + " added", () -> rows(screen).getCount() == before + 1);
                continue;
            }
            // A rejected name must leave the dialog open; it is dismissed so the next turn's tap
            // opens a fresh dialog for getLatestDialog().
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
        assertEquals(4, rows(screen).getCount());
    }

    private static WiFiSettingActivity wifiSetting(MainTabActivity main) {
        openEntry(main, R.string.wifi_setting);
        WiFiSettingActivity screen = next(WiFiSettingActivity.class);
        // A dialog is up while the watch's networks load, and waiting until it closes makes sure
        // the list is filled before the test reads it.
        waitFor("the watch's networks", () -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /** The phone joins a network it knows, secured by the given key management. */
    private void connectTo(String ssid, int keyManagement) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiConfiguration known = new WifiConfiguration();
        // Configured SSIDs are stored wrapped in double quotes, while WifiInfo gets the bare name;
        // the CURRENT status marks the configuration the phone is using.
        known.SSID = "\"" + ssid + "\"";
        known.status = WifiConfiguration.Status.CURRENT;
        known.allowedKeyManagement.set(keyManagement);
        wifi.addNetwork(known);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static ScanResult network(String ssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // Gives each name a repeatable BSSID from the low 8 bits of its hash code, printed as hex
        // with no leading zero.
        r.BSSID = "02:00:00:00:00:" + Integer.toHexString(ssid.hashCode() & 0xff);
        r.capabilities = capabilities;
        r.level = level;
        return r;
    }

    private static ListView rows(WiFiSettingActivity screen) {
        return screen.findViewById(R.id.wifiList);
    }

    private static String ssid(WiFiSettingActivity screen, int position) {
        idle(100);
        return text(rows(screen).getChildAt(position), R.id.tvSSID);
    }

    private static Dialog tapRow(WiFiSettingActivity screen, int position) {
        idle(100);
        ListView list = rows(screen);
        // Uses getChildAt, so the position must be on screen; the click opens a dialog, which is
        // returned as the latest one shown.
        list.performItemClick(list.getChildAt(position), position, 0);
        return ShadowDialog.getLatestDialog();
    }

    /** A finger held on a row. */
    private static void longPress(ListView list, int position) {
        idle(100);
        View row = list.getChildAt(position);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held longer than the platform's long-press timeout, so the list's
        // long-click fires before the UP event.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
