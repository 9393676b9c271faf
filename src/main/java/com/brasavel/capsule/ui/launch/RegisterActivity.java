/*
 * Runs the sign-up screen. Injected input fields feed four watcher-driven flags, and those flags
 * decide whether the verification-code button and the submit button are enabled. The code button
 * and the submit button check the input and send requests through SWHttpApi. Replies arrive in
 * onApiResult, which either starts a 60-second countdown that locks the account field and the code
 * button, or, after a successful registration, hands the account name and password back to the
 * caller and closes. The flags and the countdown field are shared by the watchers, the reply
 * handler and the timer callbacks, and the widget fields stay null until ViewUtils.inject has run.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;

public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.et_register_nickname)
    private CommonEditText mNicknameEdt;
    @ViewInject(R.id.et_register_username)
    private CommonEditText mUserEdt;
    @ViewInject(R.id.et_register_phoneNum)
    private CommonEditText mPhoneNumberEdt;
    @ViewInject(R.id.et_register_password)
    private CommonEditText mPassEdt;
    @ViewInject(R.id.et_register_password_confirm)
    private CommonEditText mPassEdtConfirm;
    @ViewInject(R.id.et_register_verify_code)
    private CommonEditText mVerifyCodeEdt;
    @ViewInject(R.id.ActRegister_RegisterBtn)
    private Button submit;

    /**
     * Countdown length and tick step in milliseconds: 60000 / 1000 gives a 60-second wait, shown
     * in whole seconds, before another code can be requested.
     */
    private final int MILLIS_IN_FUTURE = 60000;
    private final int COUNT_DOWN_INTERVAL = 1000;
    /**
     * Built in onCreate but only started after a code request succeeds; each success replaces it
     * with a fresh instance, and onDestroy cancels whichever instance it holds.
     */
    private IdentifyingCodeCountDown identifyingCodeCountDown = null;

    /**
     * Filled from the fields at the moment register or getVerifyCode runs; nickname, account and
     * phone are trimmed, while password, confirmation and code are kept as typed.
     */
    private String mNickname = null;
    private String mUserName = null;
    private String mPassword = null;
    private String mPasswordConfirm = null;
    private String mVerifyCode = null;
    private String mPhoneNumber = null;

    /**
     * Readiness flags read by setSubmitEnable, which enables submit only when all four are true;
     * once the watchers take over, the two password flags need at least six characters.
     */
    private boolean hasUser = false;
    private boolean hasPassWord = false;
    private boolean hasPassWordConfirm = false;
    private boolean hasVerification = false;
    @ViewInject(R.id.cb_is_read)
    private CheckBox cb_choose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register, R.string.login_register, false);
        // Must run before the init calls below, which use the injected widgets; it also binds the
        // @OnClick handler.
        ViewUtils.inject(this);

        initEvent();
        initTextWatcher();
        // Runs after the watchers are attached, so fields restored with text start with matching
        // flags and button states.
        switchToCorrespondState();
        identifyingCodeCountDown = new IdentifyingCodeCountDown(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
        // Only a device country of exactly CN keeps the agreement row horizontal; any other
        // country, for example US, stacks its children vertically, which treats the agreement
        // view's parent as a LinearLayout.
        boolean isChina = getResources().getConfiguration().locale.getCountry().equals("CN");
        if(!isChina){
            LinearLayout ll_agreement=(LinearLayout) findViewById(R.id.tv_user_agreement).getParent();
            ll_agreement.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Load different states according current user info
     */
    private void switchToCorrespondState() {
        // Flags are only set here, never cleared, so empty fields keep their false defaults; at
        // this point any non-empty password counts, while the watchers later apply the
        // six-character rule.
        if (mUserEdt.getText().length() > 0) {
            hasUser = true;
        }
        if (mPassEdt.getText().length() > 0) {
            hasPassWord = true;
        }
        if (mPassEdtConfirm.getText().length() > 0) {
            hasPassWordConfirm = true;
        }
        if (mVerifyCodeEdt.getText().length() > 0) {
            hasVerification = true;
        }
        setVerificationBtnEnable(hasUser);
        setSubmitEnable();
    }

    private void initEvent() {
        // The right-hand button of the code field triggers the code request;
        // setVerificationBtnEnable keeps it disabled while the account is empty.
        mVerifyCodeEdt.setOnRightViewClickListener(new CommonEditText.OnCommonRightViewClickListener() {

            @Override
            public void onClick(View v) {
                getVerifyCode(true);
            }
        });
    }

    @OnClick({R.id.ActRegister_RegisterBtn,R.id.tv_user_agreement})
    public void onClick(View v) {
        Intent intent=new Intent();
        switch (v.getId()) {
            case R.id.ActRegister_RegisterBtn:
                register(true);
                break;
            case R.id.tv_user_agreement:
                intent.setClass(this, WebViewActivity.class);
                // Opens the bundled agreement page in WebViewActivity, passing the local asset
                // path as the url extra and the permission description string as title.
                intent.putExtra("url","file:///android_asset/Licenseagreement.html");
                intent.putExtra("title",getString(R.string.privacy_permission_desc));
                startActivity(intent);
                break;

            default:
                break;

        }
    }

    /**
     * Sets the enabled state and the background drawable together, so the button's look matches
     * whether it can be pressed.
     */
    private void setVerificationBtnEnable(Boolean isAble) {
        if (isAble) {
            mVerifyCodeEdt.getRightButton().setEnabled(true);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.bg_corner_verification_click);
        } else {
            mVerifyCodeEdt.getRightButton().setEnabled(false);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.bg_corner_verification);
        }
    }


    private void setSubmitEnable() {
        // Example: with the account and code filled but a five-character password, hasPassWord is
        // false, so submit stays disabled with the plain background.
        if (hasUser && hasPassWord && hasPassWordConfirm && hasVerification) {
            submit.setEnabled(true);
            submit.setBackgroundResource(R.drawable.bg_corner_verification_click);
        } else {
            submit.setEnabled(false);
            submit.setBackgroundResource(R.drawable.bg_corner_verification);
        }

    }

    private void initTextWatcher() {
        /**
         * The verification button is enabled whenever the account field is not
         * empty, and disabled when it is empty.
         */
        mUserEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty account enables the code button; clearing the account disables the
                // code button and, through hasUser, submit as well.
                int length = mUserEdt.getText().length();
                if (length > 0) {
                    hasUser = true;
                    setVerificationBtnEnable(hasUser);
                    setSubmitEnable();
                } else {
                    hasUser = false;
                    setVerificationBtnEnable(hasUser);
                    setSubmitEnable();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mPassEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = mPassEdt.getText().length();
                // Six characters is the same minimum that register enforces, so submit cannot
                // become active for a shorter password.
                if (length >= 6) {
                    hasPassWord = true;
                    setSubmitEnable();
                } else {
                    hasPassWord = false;
                    setSubmitEnable();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPassEdtConfirm.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = mPassEdtConfirm.getText().length();
                // The confirmation only needs six characters here; register checks whether it
                // equals the password.
                if (length >= 6) {
                    hasPassWordConfirm = true;
                    setSubmitEnable();
                } else {
                    hasPassWordConfirm = false;
                    setSubmitEnable();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mVerifyCodeEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int verifyCodeLength = mVerifyCodeEdt.getText().length();
                if (verifyCodeLength > 0) {
                    hasVerification = true;
                    setSubmitEnable();
                } else {
                    hasVerification = false;
                    setSubmitEnable();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        // Any success dismisses the progress dialog before the specific request is handled.
        if (success) {
            ProgressHUD.dismissProgress(this);
            switch (apiInt) {
                case GET_CHECK_CODE:
                    // Locks the code button and the account field for the countdown; with the
                    // account field disabled the user cannot type into it, so its watcher cannot
                    // switch the button back on before onFinish.
                    mVerifyCodeEdt.getRightButton().setEnabled(false);
                    identifyingCodeCountDown = new IdentifyingCodeCountDown(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
                    identifyingCodeCountDown.start();
                    mUserEdt.setEnabled(false);
                    mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.bg_corner_verification);
                    break;
                // The mail-route reply is handled the same way as the phone-route reply.
                case GET_GOOGLECHECK_CODE:

                    mVerifyCodeEdt.getRightButton().setEnabled(false);
                    identifyingCodeCountDown = new IdentifyingCodeCountDown(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
                    identifyingCodeCountDown.start();
                    mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.bg_corner_verification);
                    mUserEdt.setEnabled(false);
                    break;

                case REGISTER:
                    // Reuses the launching intent to return the account and the raw password with
                    // RESULT_OK, so a caller that started this screen for a result can read them.
                    Intent intent = getIntent();
                    intent.putExtra("username", mUserEdt.getText().toString());
                    intent.putExtra("password", mPassEdt.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                default:
                    break;
            }
        } else {
            // Every failure dismisses the dialog with a message: a null result means no usable
            // reply, a HASREGITER code shows the already-registered string, and any other code
            // shows the server's own message.
            if (result != null) {
                if (BaseApi.HASREGITER.equals(result.getCode())) {
                    ProgressHUD.dismissProgress(this, false, R.string.register_has);
                } else {
                    ProgressHUD.dismissProgress(this, false, result.getMessage());
                }

            } else {
                ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
            }
        }

    }

    /**
     * The toast flag only controls whether a failed check is reported; the click handler passes
     * true.
     */
    private void register(boolean toast) {
        mNickname = mNicknameEdt.getText().toString().trim();
        mUserName = mUserEdt.getText().toString().trim();
        mPhoneNumber = mPhoneNumberEdt.getText().toString().trim();
        mPassword = mPassEdt.getText().toString();
        mVerifyCode = mVerifyCodeEdt.getText().toString();
        mPasswordConfirm = mPassEdtConfirm.getText().toString();

        // Checks run in a fixed order and stop at the first failure, so only one message shows.
        // Passwords are compared before the empty check, so two empty passwords pass the match
        // test and are then caught by the empty check below.
        if (StringUtil.isEmpty(mUserName)) {
            if (toast) {
                ToastUtil.show(RegisterActivity.this, R.string.login_username_empty);
            }
        } else if (StringUtil.isEmpty(mPhoneNumber)) {
            if (toast) {
                ToastUtil.show(RegisterActivity.this, R.string.register_cell_phone_empty);
            }
        } else if (!mPassword.equals(mPasswordConfirm)) {
            if (toast) {
                ToastUtil.show(RegisterActivity.this, getResources().getString(R.string.register_password_inconsistent));
            }
        } else if (StringUtil.isEmpty(mVerifyCode)) {
            if (toast) {
                ToastUtil
                        .show(RegisterActivity.this, getResources().getString(R.string.register_second_step_title));
            }
        }
        else if (StringUtil.isEmpty(mPassword)) {
            if (toast) {
                ToastUtil.show(RegisterActivity.this, R.string.login_password_empty);
            }
        } else if (mPassword.length() < 6) {
            if (toast) {
                ToastUtil.show(RegisterActivity.this,
                        getResources().getString(R.string.change_password_new_password_false));
            }
        } else {
            // Only the account name goes through respaceAtoJ, and the nickname is sent even when
            // empty because it is never checked. The progress dialog shown next is dismissed in
            // onApiResult.
            SWHttpApi.register(this, CommonUtils.respaceAtoJ(mUserName), mNickname, mPhoneNumber, mPassword, mVerifyCode);
            ProgressHUD.showProgress(RegisterActivity.this, getString(R.string.loading));
        }
    }

    private void getVerifyCode(boolean toast) {
        // The account is re-read and trimmed here, so an account of only spaces counts as empty
        // and shows the empty-account message.
        mUserName = mUserEdt.getText().toString().trim();
        if (StringUtil.isEmpty(mUserName)) {
            if (toast) {
                ToastUtil.show(RegisterActivity.this, R.string.login_username_empty);
            }
        } else if (StringUtil.isEmpty(mUserName)) {
            if (toast) {
                ToastUtil.show(RegisterActivity.this, R.string.check_username);
            }
        } else {
            // Accounts containing "@" request the code through the mail route
            if (!mUserName.contains("@")) {
                // Both routes pass 0 as the last argument, and onApiResult handles their replies
                // the same way.
                SWHttpApi.getCheckCode(this, CommonUtils.respaceAtoJ(mUserName), 0);
            } else {
                SWHttpApi.getGoogleCheckCode(this, CommonUtils.respaceAtoJ(mUserName), 0);
            }
            ProgressHUD.showProgress(RegisterActivity.this, R.string.register_first_step_getting_identifying_code);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from touching the views of a destroyed activity; the
        // field is null only if onCreate did not reach the line that builds it.
        if (identifyingCodeCountDown != null) {
            identifyingCodeCountDown.cancel();
        }
        super.onDestroy();
    }

    public class IdentifyingCodeCountDown extends CountDownTimer {

        public IdentifyingCodeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the request button with the retry label, then checks it against the account
            // field, so an emptied account leaves it disabled.
            mVerifyCodeEdt.getRightButton().setText(R.string.register_second_step_retry_2);
            mVerifyCodeEdt.getRightButton().setEnabled(true);
            mUserEdt.setEnabled(true);
            if (mUserEdt.getText().length() > 0) {
                setVerificationBtnEnable(true);
            } else
                setVerificationBtnEnable(false);
            setSubmitEnable();

        }

        @Override
        public void onTick(long millisUntilFinished) {
            String identifyingCode = getResources().getString(R.string.register_second_step_retry_1);
            // Integer division turns the remaining milliseconds into whole seconds for the format
            // string; for example, 59500 ms shows 59 and 1800 ms shows 1.
            identifyingCode = String.format(identifyingCode, millisUntilFinished / COUNT_DOWN_INTERVAL);
            mVerifyCodeEdt.getRightButton().setText(identifyingCode);

        }

    }

}
