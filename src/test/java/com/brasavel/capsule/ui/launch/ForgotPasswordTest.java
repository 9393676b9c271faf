/*
 * Drives the forgotten-password screen against the test server. The login form hands its typed
 * account to ForgotPasswordActivity. A code is requested from the code field's button and read
 * back from the server. The reset is then checked by logging in and by reading the server's store.
 * The first test follows the whole path back to the login form, where only the new password works.
 * The second feeds the screen bad accounts and bad field combinations and checks each refusal
 * toast, while the stored password stays unchanged.
 */
package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.server.Store;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgotPasswordTest extends AppTest {
    /**
     * Reads a CommonEditText's text by id; it throws ClassCastException if the id names any other
     * kind of view.
     */
    private static String text(android.app.Activity a, int id) {
        return ((CommonEditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the reset screen from the login form and asserts that the account typed there arrives
     * prefilled in the phone-number field, so later steps need not retype it.
     */
    private ForgotPasswordActivity openForgot(WelcomeActivity welcome, String account) {
        type(welcome, R.id.act_login_edt_username, account);
        click(welcome, R.id.act_login_btn_forget);
        ForgotPasswordActivity f = next(ForgotPasswordActivity.class);
        assertEquals(account, text(f, R.id.et_phoneNum));
        return f;
    }

    /**
     * The code-request button is the code field's right-hand button, not a view with its own id.
     */
    private static Button codeButton(ForgotPasswordActivity f) {
        return ((CommonEditText) f.findViewById(R.id.et_forgot_code)).getRightButton();
    }

    @Test
    public void theNewPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        WelcomeActivity welcome = loginForm();
        ForgotPasswordActivity f = openForgot(welcome, "mum@example.com");
        codeButton(f).performClick();
        // The button disabling itself is the sign the request went out, so waiting on it puts the
        // code lookup after the server has made the code.
        waitFor("the code request", () -> !codeButton(f).isEnabled());
        // Reads the code from the server as the user would receive it; the lookup takes the
        // member's stored account key.
        type(f, R.id.et_forgot_code, (String) server.call("watch/checkCode", "account", m.account));
        type(f, R.id.et_forgot_password, "better2");
        type(f, R.id.et_forgot_password_again, "better2");
        screen(f, "forgot_password");
        click(f, R.id.ActForgot_ForgotBtn);
        waitFor("the new password", f::isFinishing);
        assertEquals(str(R.string.forget_password_set_successfully), lastToast());

        // The finished reset screen's result is handed to the login form by hand; the form must
        // then be visible with the account filled in.
        shadowOf(welcome).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());
        assertEquals("mum@example.com", text(welcome, R.id.act_login_edt_username));
        type(welcome, R.id.act_login_edt_password, "secret1");
        click(welcome, R.id.act_login_btn_login);
        // The old password must now fail with the wrong-password toast before the new one is
        // tried.
        waitFor("userorpassword_error", () -> str(R.string.userorpassword_error).equals(lastToast()));
        type(welcome, R.id.act_login_edt_password, "better2");
        click(welcome, R.id.act_login_btn_login);
        waitFor("the app to go on after login", () -> shadowOf(app()).peekNextStartedActivity() != null);
        next(AddCapsuleActivity.class);
    }

    @Test
    public void resetRefusesWhatIsWrong() throws Exception {
        member("mum@example.com", "secret1", "13900000000");
        // Opens with an account no member has, so the code request ends with the no_has_member
        // toast.
        ForgotPasswordActivity f = openForgot(loginForm(), "nobody@example.com");
        codeButton(f).performClick();
        waitFor("no_has_member", () -> str(R.string.no_has_member).equals(lastToast()));

        // An account in this form is refused on the device at once, which is why the assertion
        // needs no wait.
        type(f, R.id.et_phoneNum, "mum-1");
        codeButton(f).performClick();
        assertEquals(str(R.string.login_username_avaliable), lastToast());

        type(f, R.id.et_phoneNum, "mum@example.com");
        codeButton(f).performClick();
        waitFor("the code request", () -> !codeButton(f).isEnabled());
        // Each row is password, confirmation, code and expected toast: empty password, empty
        // confirmation, a three-letter password, a mismatch, an empty code and a wrong code.
        String[][] cases = {
                {"", "", "1", str(R.string.login_password_empty)},
                {"better2", "", "1", str(R.string.forgot_password_third_step_comfirm_password)},
                {"bet", "bet", "1", str(R.string.change_password_new_password_false)},
                {"better2", "better3", "1", str(R.string.forgot_password_third_step_comfirm_password_false)},
                {"better2", "better2", "", str(R.string.forgot_password_second_step_title)},
                {"better2", "better2", "000000", "wrong check code"},
        };
        for (String[] c : cases) {
            type(f, R.id.et_forgot_password, c[0]);
            type(f, R.id.et_forgot_password_again, c[1]);
            type(f, R.id.et_forgot_code, c[2]);
            f.onClick(f.findViewById(R.id.ActForgot_ForgotBtn)); // the button is disabled on some of these
            waitFor(c[3], () -> c[3].equals(lastToast()));
            // Clearing toasts stops the previous row's toast from satisfying the next row's wait.
            ShadowToast.reset();
        }
        // No refused reset may reach the store; the account is keyed with '@' replaced by '$'.
        assertEquals("secret1", server.store.accounts.get("mum$example.com").password);
    }
}
