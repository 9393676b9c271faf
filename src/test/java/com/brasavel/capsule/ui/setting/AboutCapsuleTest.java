/*
 * Opens the about screen from system settings, checks the version label, and then checks where
 * each row leads. The Facebook, license, FAQ, website and Weibo rows each start the web screen.
 * The `loaded` helper checks that screen's title and returns the URL its WebView last loaded. The
 * rate row starts a view intent, and the WeChat row shows a dialog that its cancel button closes.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutCapsuleTest extends SettingTest {
    @Test
    public void itShowsTheVersionAndOpensItsLinks() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        click(systemSettings(m, "secret1").get(), R.id.stvAbout);
        AboutCapsuleActivity a = next(AboutCapsuleActivity.class);
        screen(a, "about");
        assertEquals("Capsule v1.0", ((TextView) a.findViewById(R.id.version_name)).getText().toString());

        click(a, R.id.stvFacebook);
        String page = loaded(str(R.string.app_name));
        // The Facebook URL is built from the real API host, the bound watch's id, the app's
        // language and type 2, so changing any of these parameters fails here.
        assertEquals(App.REAL_API_HOST + "about/gotoPage?holderId=" + w.id + "&lang=" + App.getLang() + "&type=2", page);
        click(a, R.id.stvLicense);
        assertEquals("file:///android_asset/Licenseagreement.html", loaded(str(R.string.set_user_install_xieyi)));
        // Opening the asset proves the file the license URL points at is among the app's assets; a
        // missing file throws here.
        app().getAssets().open("Licenseagreement.html").close();
        click(a, R.id.stvFaq);
        assertEquals("file:///android_asset/FAQ.html", loaded(str(R.string.about_cjwt)));
        app().getAssets().open("FAQ.html").close();
        click(a, R.id.stvWebsite);
        assertEquals(str(R.string.about_gfwz_html), loaded(str(R.string.about_gfwz)));
        click(a, R.id.stvWeibo);
        assertEquals(str(R.string.about_gfwb_html), loaded(str(R.string.about_gfwb)));

        click(a, R.id.stvRate);
        Intent rate = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(str(R.string.Official_website), rate.getDataString());
        click(a, R.id.stvWechat);
        // The latest dialog is read right after the click, so it is the one this row showed.
        Dialog wechat = ShadowDialog.getLatestDialog();
        assertTrue(wechat.isShowing());
        wechat.findViewById(R.id.btn_cancel).performClick();
        assertFalse(wechat.isShowing());
    }

    /** The page the web screen the about screen started loads, under its title. */
    private static String loaded(String title) {
        // Takes the web screen started by the row just clicked; it must be taken before the next
        // row is clicked.
        WebViewActivity web = next(WebViewActivity.class);
        assertEquals(title, ((TextView) web.findViewById(R.id.act_abs_tv_title)).getText().toString());
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
