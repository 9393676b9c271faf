/*
 * Drives RegisterActivity from the login form's register button through to an automatic login. A
 * code is requested with the button inside the code field and read back from the server as the
 * user would receive it. The finished activity's result is handed to WelcomeActivity, which logs
 * the new account in or, when that login fails, shows its form again. Further tests cover the code
 * button's countdown, each refusal of a bad form, and the licence link opening a bundled HTML page
 * in WebViewActivity.
 */
package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.server.Store;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest extends AppTest {
    private RegisterActivity openRegister(WelcomeActivity welcome) {
        click(welcome, R.id.act_login_btn_register);
        return next(RegisterActivity.class);
    }

    /**
     * Takes the field id because the code button is the right-hand button of that CommonEditText.
     */
    private static Button codeButton(Activity a, int field) {
        return ((CommonEditText) a.findViewById(field)).getRightButton();
    }

    /**
     * The nickname is fixed; account, phone and both password fields change per call.
     */
    private void fill(RegisterActivity r, String account, String tel, String password, String again) {
        type(r, R.id.et_register_nickname, "Dad");
        type(r, R.id.et_register_username, account);
        type(r, R.id.et_register_phoneNum, tel);
        type(r, R.id.et_register_password, password);
        type(r, R.id.et_register_password_confirm, again);
    }

    /** The code sent to the account, as the person reads it in the SMS or mail. */
    private String codeSentTo(String account) throws Exception {
        return (String) server.call("watch/checkCode", "account", account);
    }

    @Test
    public void registerThenTheNewAccountLogsInByItself() throws Exception {
        WelcomeActivity welcome = loginForm();
        RegisterActivity r = openRegister(welcome);
        fill(r, "dad@example.com", "13700000000", "secret1", "secret1");
        Button code = codeButton(r, R.id.et_register_verify_code);
        assertTrue(code.isEnabled());
        code.performClick();
        waitFor("the code request", () -> !code.isEnabled());
        // After ten milliseconds the countdown shows 59 seconds, and the account field is disabled
        // while it runs.
        idle(10);
        assertEquals(str(R.string.register_second_step_retry_1, 59), code.getText().toString());
        assertFalse(((CommonEditText) r.findViewById(R.id.et_register_username)).getEditText().isEnabled());
        screen(r, "register");

        // The code is kept under the account with '@' replaced by '$', the same key the accounts
        // map uses below.
        type(r, R.id.et_register_verify_code, codeSentTo("dad$example.com"));
        click(r, R.id.ActRegister_RegisterBtn);
        waitFor("the registration", r::isFinishing);
        Store.Member m = server.store.accounts.get("dad$example.com");
        // The phone number typed in the form is the one the server stored for the new member.
        assertEquals("13700000000", m.tel);

        // The register screen's result is handed to the login form by hand, and the form then logs
        // the new account in by itself.
        shadowOf(welcome).receiveResult(r.getIntent(), shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        waitFor("the app to go on after login", () -> shadowOf(app()).peekNextStartedActivity() != null);
        next(AddCapsuleActivity.class);
        assertEquals(m.id, App.getUser(app()).getId());
    }

    @Test
    public void aPhoneNumberGetsItsCodeAndAfterTheCountdownTheButtonComesBack() throws Exception {
        RegisterActivity r = openRegister(loginForm());
        type(r, R.id.et_register_username, "13700000000");
        Button code = codeButton(r, R.id.et_register_verify_code);
        code.performClick();
        waitFor("the code request", () -> !code.isEnabled());
        // A phone number as the account also gets a code, six characters long.
        assertEquals(6, codeSentTo("13700000000").length());
        // A full minute of idle time runs the countdown out; the button then shows its retry text
        // and the account field is editable again.
        idle(60000);
        assertTrue(code.isEnabled());
        assertEquals(str(R.string.register_second_step_retry_2), code.getText().toString());
        assertTrue(((CommonEditText) r.findViewById(R.id.et_register_username)).getEditText().isEnabled());
    }

    @Test
    public void registerRefusesWhatIsWrong() throws Exception {
        member("mum@example.com", "secret1", "13900000000");
        RegisterActivity r = openRegister(loginForm());
        // Rows are account, phone, password, confirmation, code and expected toast, one fault per
        // row, ending with a wrong code and an account already registered.
        String[][] cases = {
                {"", "13700000000", "secret1", "secret1", "1", str(R.string.login_username_empty)},
                {"dad@example.com", "", "secret1", "secret1", "1", str(R.string.register_cell_phone_empty)},
                {"dad@example.com", "13700000000", "secret1", "secret2", "1", str(R.string.register_password_inconsistent)},
                {"dad@example.com", "13700000000", "secret1", "secret1", "", str(R.string.register_second_step_title)},
                {"dad@example.com", "13700000000", "secr", "secr", "1", str(R.string.change_password_new_password_false)},
                {"dad@example.com", "13700000000", "secret1", "secret1", "000000", "wrong check code"},
                {"mum@example.com", "13700000000", "secret1", "secret1", "1", str(R.string.register_has)},
        };
        for (String[] c : cases) {
            fill(r, c[0], c[1], c[2], c[3]);
            type(r, R.id.et_register_verify_code, c[4]);
            r.onClick(r.findViewById(R.id.ActRegister_RegisterBtn)); // the button is disabled on some of these
            waitFor(c[5], () -> c[5].equals(lastToast()));
            // Clearing toasts keeps one row's toast from answering the next row's wait.
            org.robolectric.shadows.ShadowToast.reset();
        }
        // Every row was refused, so the new account must not exist in the store.
        assertNull(server.store.accounts.get("dad$example.com"));

        // an account already registered gets no code either
        type(r, R.id.et_register_username, "mum@example.com");
        codeButton(r, R.id.et_register_verify_code).performClick();
        waitFor("register_has", () -> str(R.string.register_has).equals(lastToast()));
        // No check code may have been made for that account.
        assertNull(server.store.checkCodes.get("mum$example.com"));
    }

    @Test
    public void whenTheLoginAfterRegisteringFailsTheFormComesBack() throws Exception {
        WelcomeActivity welcome = loginForm();
        RegisterActivity r = openRegister(welcome);
        // A phone number is used as the account, which registration accepts but the login form
        // does not.
        fill(r, "13700000000", "13700000000", "secret1", "secret1");
        codeButton(r, R.id.et_register_verify_code).performClick();
        // Here the wait is on the server's code map rather than on the button state.
        waitFor("the code", () -> server.store.checkCodes.containsKey("13700000000"));
        type(r, R.id.et_register_verify_code, codeSentTo("13700000000"));
        click(r, R.id.ActRegister_RegisterBtn);
        waitFor("the registration", r::isFinishing);

        shadowOf(welcome).receiveResult(r.getIntent(), shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals(str(R.string.register_first_step_false_number), lastToast()); // logins are e-mail accounts
        // The failed automatic login leaves the form visible, with the registered account already
        // in the username field.
        assertEquals(android.view.View.VISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());
        assertEquals("13700000000", ((CommonEditText) welcome.findViewById(R.id.act_login_edt_username))
                .getText().toString());
    }

    @Test
    public void theLicenceLinkOpensTheAgreementPage() throws Exception {
        RegisterActivity r = openRegister(loginForm());
        click(r, R.id.tv_user_agreement);
        WebViewActivity web = next(WebViewActivity.class);
        // The agreement page is loaded from the app's assets.
        assertEquals("file:///android_asset/Licenseagreement.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(str(R.string.privacy_permission_desc),
                ((TextView) web.findViewById(R.id.act_abs_tv_title)).getText().toString());
        // The first byte read must be positive, so the asset is packaged and not empty.
        assertTrue(app().getAssets().open("Licenseagreement.html").read() > 0);
    }
}
