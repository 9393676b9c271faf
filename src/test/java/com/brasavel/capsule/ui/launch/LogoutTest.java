/*
 * Checks two ways a session ends and returns to the login form. One is the logout button in system
 * settings, confirmed in its dialog. The other is a token the server no longer holds when a stored
 * user starts the app again. backOnTheLoginForm is the shared check: the relaunched
 * WelcomeActivity carries the isLogout flag and shows its form, and the app keeps neither a user
 * nor an access token.
 */
package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.setting.SystemSettingsActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends AppTest {
    /** The login form the app opened after the session ended, with the session cleared. */
    private static void backOnTheLoginForm() {
        WelcomeActivity welcome = next(WelcomeActivity.class);
        assertTrue(welcome.getIntent().getBooleanExtra("isLogout", false));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());
        assertNull(App.getUser(app()));
        // With an empty default, a removed token and an empty stored token both pass.
        assertEquals("", App.getSharedPrefs(app()).getString("access_token", ""));
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "18", "Lily");
        MainTabActivity main = mainScreen(m, "secret1");
        // opened as the settings tab's entry opens it (SettingFrag: a plain intent; that tab is its own area's)
        SystemSettingsActivity settings = Robolectric.buildActivity(SystemSettingsActivity.class,
                new Intent(main, SystemSettingsActivity.class)).setup().get();
        click(settings, R.id.btExit);
        // Logout asks for confirmation, so the confirm button of the latest dialog Robolectric
        // recorded is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        backOnTheLoginForm();
        // The main screen opened before settings must be finishing as well, not left behind the
        // login form.
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredTokenLeadsBackToTheLoginForm() throws Exception {
        member("mum@example.com", "secret1", "13900000000");
        logIn("mum@example.com", "secret1");
        waitFor("the app to go on after login", () -> shadowOf(app()).peekNextStartedActivity() != null);
        shadowOf(app()).clearNextStartedActivities();
        // Emptying the server's tokens invalidates the one the app stored at login, while the
        // stored user stays.
        server.store.tokens.clear();

        // the next start: the stored user's token is no longer valid on the server
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle(1000);
        // The stored user still gets as far as AddCapsuleActivity; that screen's server request is
        // what meets the dead token.
        AddCapsuleActivity add = next(AddCapsuleActivity.class);
        waitFor("the reply", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // The invalid_token toast comes from that reply before the app returns to the form.
        assertEquals(str(R.string.invalid_token), lastToast());
        backOnTheLoginForm();
        assertTrue(add.isFinishing());
    }
}
