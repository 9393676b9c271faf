/*
 * Runs a password-reset screen where the user enters an account (digits only or an e-mail
 * address), requests a verification code, then types a new password twice with the code and
 * submits. Text watchers keep four has* flags in step with the fields, and setSubmitState enables
 * the submit button only when all four are true, while the code button follows the account flag
 * alone. getVerifyCode and modifyPassword validate input, start a request through SWHttpApi and
 * show a progress HUD, and onApiResult handles each outcome. A sent code starts a 60-second
 * countdown that locks the account field; a changed password returns the username to the caller
 * with RESULT_OK.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends BaseActivity {

    @ViewInject(R.id.et_phoneNum)
    private CommonEditText mUserNameEdt;

    @ViewInject(R.id.et_forgot_password)
    private CommonEditText mPasswordEdt;

    @ViewInject(R.id.et_forgot_password_again)
    private CommonEditText mPasswordAgainEdt;

    @ViewInject(R.id.et_forgot_code)
    private CommonEditText mVerifyCodeEdt;

    @ViewInject(R.id.ActForgot_ForgotBtn)
    private Button submit;

    /**
     * 60 * 1000 = 60,000 ms between allowed code requests, with the button label refreshed every
     * 1,000 ms.
     */
    private final int MILLIS_IN_FUTURE = 60 * 1000;
    private final int COUNT_DOWN_INTERVAL = 1000;

    /**
     * Null while no countdown is running; set in onApiResult and cancelled and cleared in
     * handleBackEvent and onDestroy.
     */
    private IdentifyingCodeCountDown identifyingCodeCountDown = null;

    /**
     * Starts as the intent extra and is replaced with the trimmed account text on each
     * getVerifyCode call; modifyPassword sends this stored value, not the field's current text.
     */
    private String userName = null;

    private String mPassword = null;

    private String mPasswordAgain = null;

    private String mVerifyCode = null;

    private Boolean isOnInputPage = true;

    /**
     * getBooleanData seeds all four flags with a length > 0 test, but the password watchers later
     * require at least 6 characters.
     */
    private boolean hasUserName = false;

    private boolean hasVerifyCode = false;

    private boolean hasPassword = false;

    private boolean hasPasswordAgain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forgot_password,
                R.string.change_password_submit, false);
        ViewUtils.inject(this);

        // initEvent registers the watchers before the intent's username is written into the field
        // at the end of onCreate.
        getBooleanData();
        setVerifyBtnState(hasUserName);
        setSubmitState();
        initEvent();

        userName = getIntent().getStringExtra("username");
        // A missing or invalid username extra leaves the account field empty.
        if (!StringUtil.isValid(userName)) {
            mUserNameEdt.setText("");
        } else {
            mUserNameEdt.setText(userName);
        }
    }

    private void getBooleanData() {
        hasUserName = mUserNameEdt.getText().length() > 0;
        hasVerifyCode = mVerifyCodeEdt.getText().length() > 0;
        hasPassword = mPasswordEdt.getText().length() > 0;
        hasPasswordAgain = mPasswordAgainEdt.getText().length() > 0;
    }

    @OnClick({ R.id.ActForgot_ForgotBtn })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ActForgot_ForgotBtn:
            // Passing true makes each failed validation step show its toast.
            modifyPassword(true);
            break;

        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels any countdown first; handleBackEvent may already call finish() before the
        // default back handling runs.
        handleBackEvent();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick and onFinish calls, both of which update this activity's
        // views.
        if (null != identifyingCodeCountDown) {
            identifyingCodeCountDown.cancel();
            identifyingCodeCountDown = null;
        }
        super.onDestroy();
    }

    /**
     * Enabled state and background are switched together, so the clickable background appears only
     * on an enabled button.
     */
    private void setVerifyBtnState(Boolean isAvaliable) {
        if (isAvaliable) {
            mVerifyCodeEdt.getRightButton().setEnabled(isAvaliable);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(
                    R.drawable.bg_corner_verification_click);
        } else {
            mVerifyCodeEdt.getRightButton().setEnabled(false);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(
                    R.drawable.bg_corner_verification);
        }
    }

    private void setSubmitState() {

        // All four flags must hold; for example, a five-character password keeps hasPassword false
        // and the button disabled.
        if (hasUserName && hasVerifyCode && hasPassword && hasPasswordAgain) {
            submit.setEnabled(true);
            submit.setBackgroundResource(R.drawable.bg_corner_verification_click);
        } else {
            submit.setEnabled(false);
            submit.setBackgroundResource(R.drawable.bg_corner_verification);
        }
    }

    private void initEvent() {
        mUserNameEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // On every edit the code button follows whether the account field has any text,
                // and the submit state is re-evaluated.
                if (mUserNameEdt.getText().length() > 0) {
                    hasUserName = true;
                    setVerifyBtnState(hasUserName);
                } else {
                    hasUserName = false;
                    setVerifyBtnState(hasUserName);
                }
                setSubmitState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mVerifyCodeEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                hasVerifyCode = mVerifyCodeEdt.getText().length() > 0;
                setSubmitState();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mVerifyCodeEdt.setOnRightViewClickListener(new CommonEditText.OnCommonRightViewClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the code field's right-hand button requests a code, with toasts for
                // invalid accounts.
                getVerifyCode(true);

            }
        });

        mPasswordEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The 6-character minimum here matches the length check in modifyPassword.
                hasPassword = mPasswordEdt.getText().length() >= 6;
                setSubmitState();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPasswordAgainEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The repeat field needs 6 characters too, though modifyPassword only checks the
                // first password's length and then equality.
                hasPasswordAgain = mPasswordAgainEdt.getText().length() >= 6;
                setSubmitState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void handleBackEvent() {
        if (null != identifyingCodeCountDown) {
            identifyingCodeCountDown.cancel();
            identifyingCodeCountDown = null;
        }
        // Finishes the screen when isOnInputPage is true; otherwise only resets the flag to true.
        if (isOnInputPage) {
            finish();
        } else {
            isOnInputPage = true;
        }
    }

    @Override
    public void onApiResult(boolean isSuccess, String resultMsg,
                            ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (isSuccess) {
            switch (apiInt) {
            case GET_CHECK_CODE:
            case GET_GOOGLECHECK_CODE:
                // After a code is sent, the code button and the account field stay disabled until
                // the countdown's onFinish restores them, so the account cannot change while the
                // code is pending.
                setVerifyBtnState(false);
                mUserNameEdt.setEnabled(false);
                // Each successful code response creates and starts a new timer and stores it in
                // this field.
                identifyingCodeCountDown = new IdentifyingCodeCountDown(
                        MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
                identifyingCodeCountDown.start();
                ProgressHUD.dismissProgress(this);
                break;
            case MODIFY_PASSWORD:
                // Shows the success message, and when the HUD closes, reuses the launching intent
                // to return the username with RESULT_OK.
                ProgressHUD.dismissProgress(this, true,
                        R.string.forget_password_set_successfully,
                        new ProgressHUD.OnProgressDismissListener() {

                            @Override
                            public void onProgressDismiss(ProgressHUD dialog) {
                                Intent data = getIntent();
                                data.putExtra("username", userName);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        });
                break;

            default:
                break;
            }
        } else {
            // A null result is reported as an unknown network error; a NOHASMEMBER code gets the
            // local no-member message, and any other code shows the server's message.
            if (null != result) {
                if (result.getCode().equals(BaseApi.NOHASMEMBER)) {
                    ProgressHUD.dismissProgress(this, false,
                            R.string.no_has_member);
                } else {
                    ProgressHUD.dismissProgress(this, false,
                            result.getMessage());
                }
            } else {
                ProgressHUD.dismissProgress(this, false,
                        R.string.unknown_network_error);
            }
        }
    }

    private void getVerifyCode(boolean toast) {

        // Trimmed and stored in userName so that modifyPassword later sends the same account.
        userName = mUserNameEdt.getText().toString().trim();

        if (StringUtil.isEmpty(userName)) {
            if (toast) {
                ToastUtil.show(this, R.string.login_username_empty);
            }
        } else if (!isCountAvaliable(userName)) {
            if (toast) {
                ToastUtil.show(this, R.string.login_username_avaliable);
            }
        } else {
            // Accounts without '@' go to getCheckCode unchanged; e-mail accounts go to
            // getGoogleCheckCode after passing through respaceAtoJ.
            if (!userName.contains("@")) {
                SWHttpApi.getCheckCode(this, userName, 1);
            } else {
                SWHttpApi.getGoogleCheckCode(
                        this,
                        CommonUtils.respaceAtoJ(mUserNameEdt.getText()
                                .toString().trim()), 1);
            }
            // Shown only once a request has started; onApiResult dismisses it on success or
            // failure.
            ProgressHUD.showProgress(
                    this,
                    getResources().getString(
                            R.string.register_first_step_getting_identifying_code));
        }
    }

    private void modifyPassword(boolean toast) {
        // Passwords are not trimmed, so spaces count toward the length and equality checks.
        mPassword = mPasswordEdt.getText().toString();
        mPasswordAgain = mPasswordAgainEdt.getText().toString();
        mVerifyCode = mVerifyCodeEdt.getText().toString();
        // Only the first failing check is reported; for example, "abc" and "abd" get the length
        // message, not the mismatch message, because length is tested first.
        if (StringUtil.isEmpty(mPassword)) {
            if (toast) {
                ToastUtil.show(this, R.string.login_password_empty);
            }
        } else if (StringUtil.isEmpty(mPasswordAgain)) {
            if (toast) {
                ToastUtil.show(
                        this,
                        getResources().getString(
                                R.string.forgot_password_third_step_comfirm_password));
            }
        } else if (mPassword.length() < 6) {
            if (toast) {
                ToastUtil
                        .show(this,
                                getResources()
                                        .getString(
                                                R.string.change_password_new_password_false));
            }
        } else if (!mPassword.equals(mPasswordAgain)) {
            if (toast) {
                ToastUtil
                        .show(this,
                                getResources()
                                        .getString(
                                                R.string.forgot_password_third_step_comfirm_password_false));
            }
        } else if (StringUtil.isEmpty(mVerifyCode)) {
            if (toast) {
                ToastUtil
                        .show(this,
                                getResources()
                                        .getString(
                                                R.string.forgot_password_second_step_title));
            }
        } else {
            // Sends the userName stored by the last getVerifyCode call, or the intent extra if no
            // code was requested, after passing it through respaceAtoJ.
            SWHttpApi.modifyPassword(this,
                    CommonUtils.respaceAtoJ(userName), mPassword,
                    mVerifyCode);
            ProgressHUD.showProgress(
                    this,
                    getResources().getString(R.string.change_password_title));
        }
    }

    // An account is either an e-mail address or a number made of digits only
    private boolean isCountAvaliable(String coutNum) {
        // Any valid string containing '@' is accepted without further format checks.
        if (StringUtil.isValid(coutNum)) {
            if (coutNum.contains("@")) {
                return true;
            } else {
                // \D finds any non-digit character: "13800" has none and passes, while "138a" or
                // "+86138" fails.
                Pattern p = Pattern.compile("\\D");
                Matcher m = p.matcher(coutNum);
                if (m.find()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * As an inner class it reaches the activity's fields directly to update the code button and
     * the account field.
     */
    public class IdentifyingCodeCountDown extends CountDownTimer {

        public IdentifyingCodeCountDown(long millisInFuture,
                                        long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the time runs out, the button shows the retry text, and the account field and
            // code button are enabled again.
            mVerifyCodeEdt.getRightButton().setText(
                    R.string.register_second_step_retry_2);
            mUserNameEdt.setEnabled(true);
            setVerifyBtnState(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String identifyingCode = getResources().getString(
                    R.string.register_second_step_retry_1);
            // Integer division truncates, so 59,400 ms remaining fills the format placeholder with
            // 59.
            identifyingCode = String.format(identifyingCode,
                    millisUntilFinished / 1000);
            mVerifyCodeEdt.getRightButton().setText(identifyingCode);
        }

    }
}
