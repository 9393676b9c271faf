/*
 * Drives the watch-details screen, HolderQRActivity, under Robolectric and reads back the QR code
 * it draws. Each test seeds Store members and watches, opens the screen, then presses the leave
 * button and confirms its dialog through leave. The assertions then check two places: the Store
 * watch objects (member map and adminId) and the local DBAdapter copy of the holders. For an admin
 * the QR carries the watch's bind code and the bind-code row is shown. For a follower it carries
 * the IMEI and that row is gone.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.server.Store;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics give the ImageView's bitmap real pixels, which scan needs to find a QR code.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HolderQRTest extends WatchScreensTest {

    /**
     * Copies the image view's bitmap into an int array, one row per width of pixels, and decodes
     * it with ZXing; a drawable that is not a BitmapDrawable fails the cast, and an image with no
     * readable code makes decode throw, failing the test.
     */
    private static String scan(HolderQRActivity qr) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.icapsoo_image)).getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    /** The confirm dialog of the unbind / unfollow button, confirmed; the app goes back to its main screen. */
    private static Intent leave(HolderQRActivity qr, String title) {
        click(qr, R.id.cancel_button);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog title shows which action the button performs: the tests expect the unbound
        // text for an admin and the cancel_focused text for a follower.
        assertEquals(title, ((TextView) confirm.findViewById(R.id.tv_title)).getText().toString());
        confirm.findViewById(R.id.btn_add).performClick();
        // The screen finishing is the sign that the leave request has completed.
        waitFor("the watch to be left", qr::isFinishing);
        // The next started activity must be the main tab screen; its Intent is returned so a test
        // can deliver it to the main screen it already holds.
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void theAdminSeesTheBindCodeAndUnbindsTheWatch() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch lily = boundWatch(m, "18", "Lily");
        // Giving the first watch a bind code that differs from its IMEI lets the decoded text show
        // which of the two the admin's QR carries.
        lily.bindCode = "K7B1234";
        Store.Watch max = boundWatch(m, "18", "Max");
        MainTabActivity main = mainScreen(m, "secret1");
        HolderQRActivity qr = fromSettings(main, R.id.stvAboutWatch, HolderQRActivity.class);
        waitFor("the QR code", () -> ((ImageView) qr.findViewById(R.id.icapsoo_image)).getDrawable() != null);
        screen(qr, "holder_qr");
        assertEquals("K7B1234", scan(qr));
        assertEquals(lily.imei, ((TextView) qr.findViewById(R.id.holder_imei_code)).getText().toString());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.bind_code_layout).getVisibility());

        // Lily is the current holder here, so this unbinds Lily and leaves Max bound.
        Intent back = leave(qr, str(R.string.unbound));
        assertTrue(lily.members.isEmpty());
        assertNull(DBAdapter.getHolderById(app(), lily.id));
        // Delivers the returned Intent to the running main screen as a new intent; the main screen
        // is then expected to switch to Max, the only watch left, with one row in the drawer list.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, back);
        waitFor("the main screen's new list", () -> main.getmCurrentHolder() != null
                && main.getmCurrentHolder().getHolderId() == max.id);
        assertEquals(1, ((ListView) main.findViewById(R.id.menu_lv_holders)).getAdapter().getCount());
    }

    @Test
    public void aFollowerUnfollowsAndTheAdminKeepsTheWatch() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        Store.Member f = follower(w, "0");
        MainTabActivity main = mainScreen(f, "secret2");
        HolderQRActivity qr = fromSettings(main, R.id.stvAboutWatch, HolderQRActivity.class);
        // A follower's main screen must not show the watch settings row.
        assertFalse(main.findViewById(R.id.stvWatchSetting).getVisibility() == View.VISIBLE);
        waitFor("the QR code", () -> ((ImageView) qr.findViewById(R.id.icapsoo_image)).getDrawable() != null);
        assertEquals(w.imei, scan(qr));
        assertEquals(View.GONE, qr.findViewById(R.id.bind_code_layout).getVisibility());

        leave(qr, str(R.string.cancel_focused));
        // Unfollowing removes only the follower: adminId and the admin's member entry stay, while
        // the watch leaves the local holder table.
        assertFalse(w.members.containsKey(f.id));
        assertEquals(m.id, w.adminId);
        assertNotNull(w.members.get(m.id));
        assertNull(DBAdapter.getHolderById(app(), w.id));
    }

    @Test
    public void theWatchTheScreenWasGivenIsTheOneUnbound() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch lily = boundWatch(m, "18", "Lily");
        Store.Watch max = boundWatch(m, "18", "Max");
        mainScreen(m, "secret1");
        // Max is not the current holder, so only the Intent extras can make the screen act on Max.
        assertEquals(lily.id, DBAdapter.getCurrentHolder(app()).getHolderId());
        Intent intent = new Intent(app(), HolderQRActivity.class)
                .putExtra("current_holder", DBAdapter.getHolderById(app(), max.id))
                .putExtra("current_user", App.getUser(app()));
        // Building the activity directly with those extras skips the settings path that would pass
        // the current holder.
        HolderQRActivity qr = Robolectric.buildActivity(HolderQRActivity.class, intent).setup().get();

        leave(qr, str(R.string.unbound));
        // Max loses its members and its local row while Lily keeps both.
        assertTrue(max.members.isEmpty());
        assertFalse(lily.members.isEmpty());
        assertNull(DBAdapter.getHolderById(app(), max.id));
        assertNotNull(DBAdapter.getHolderById(app(), lily.id));
    }
}
