/*
 * Exercises the login form against the test server. A right password stores the user and starts
 * the next screen. Each kind of wrong input is refused with its own toast and leaves no user
 * stored. A stored user skips the form when the app starts again. logInAndWait waits on the next
 * started activity because the login reply arrives asynchronously.
 */
package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {
    /** Logs in through the form and waits for the screen the app goes on to. */
    private void logInAndWait(String account, String password) {
        logIn(account, password);
        waitFor("the app to go on after login", () -> shadowOf(app()).peekNextStartedActivity() != null);
    }

    @Test
    public void theRightPasswordStoresTheUserAndGoesOn() {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        logInAndWait("mum@example.com", "secret1");
        next(AddCapsuleActivity.class); // App.startMain: no watch yet
        // The user App keeps must be the member the server created, down to the phone number given
        // when it was made.
        assertEquals(m.id, App.getUser(app()).getId());
        assertEquals("13900000000", App.getUser(app()).getTel());
    }

    @Test
    public void theFormAndTheServerRefuseWhatIsWrong() {
        member("mum@example.com", "secret1", "13900000000");
        WelcomeActivity welcome = loginForm();
        // Rows hold account, password and the toast each must raise: an empty account, a malformed
        // account, an empty password, a wrong password and an unknown account.
        String[][] cases = {
                {"", "secret1", str(R.string.login_username_empty)},
                {"mum", "secret1", str(R.string.register_first_step_false_number)},
                {"mum@example.com", "", str(R.string.login_password_empty)},
                {"mum@example.com", "secret2", str(R.string.userorpassword_error)},
                {"nobody@example.com", "secret1", str(R.string.no_has_member)},
        };
        for (String[] c : cases) {
            type(welcome, R.id.act_login_edt_username, c[0]);
            type(welcome, R.id.act_login_edt_password, c[1]);
            click(welcome, R.id.act_login_btn_login);
            waitFor(c[2], () -> c[2].equals(lastToast()));
            // Resetting toasts stops one row's toast from satisfying the next row's wait.
            org.robolectric.shadows.ShadowToast.reset();
        }
        // No failed attempt may store a user or start another screen.
        assertNull(App.getUser(app()));
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void aStoredUserGoesStraightOnWithoutTheForm() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        // The bound watch is what lets the restart below go past AddCapsuleActivity to
        // MainTabActivity.
        boundWatch(m, "18", "Lily");
        logInAndWait("mum@example.com", "secret1");
        // Clears the first login's started screen so the checks after the restart see only what
        // the new WelcomeActivity starts.
        shadowOf(app()).clearNextStartedActivities();

        // the app starts again: the stored user and its token go straight to the main screen
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // One second of idle time lets the start go on; the login layout stays invisible because
        // the form is skipped.
        idle(1000);
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());
        next(AddCapsuleActivity.class);
        // AddCapsuleActivity then waits on the watch list, and with a watch bound the app goes on
        // to the main tabs.
        waitFor("the watch list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        next(MainTabActivity.class);
    }
}
