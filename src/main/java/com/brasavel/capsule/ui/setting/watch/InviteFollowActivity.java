/*
 * Checks an invitee email typed by the user and posts a follow invitation for the holder in the
 * intent extra, with the optional message. A click on the button runs sendInvite, which validates
 * the input, shows a progress overlay and sends the request. onApiResult then ends the overlay and
 * either returns RESULT_OK to the caller or shows a toast chosen by the server's result code.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

/**
 * Sends a follow invitation for the holder it was given to an email typed by the user, with an
 * optional message.
 */
public class InviteFollowActivity extends BaseActivity implements BaseApi.Callback {

    @ViewInject(R.id.btInvitation)
    private Button btInvitation;
    @ViewInject(R.id.etInviteMemberUsername)
    private EditText etInviteMemberUsername;
    @ViewInject(R.id.etInviteMsg)
    private EditText etInviteMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_invite_follow, R.string.invite_focused,
                true);
        ViewUtils.inject(this);

        // Each click re-reads the holder from the intent inside sendInvite.
        btInvitation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Ends the progress overlay as a failure showing msg when there is one, otherwise dismisses it
     * plainly.
     */
    private void setLoginEnd(String msg) {
        if (msg != null)
            ProgressHUD.dismissProgress(this, false, msg);
        else
            ProgressHUD.dismissProgress(this);
    }

    /**
     * Resource-id variant; it resolves the string and delegates.
     */
    private void setLoginEnd(int msg) {
        setLoginEnd(getString(msg));
    }

    private void sendInvite() {

        HolderBean holderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
        // With no holder extra, the click does nothing at all.
        if (holderBean != null) {
            String holderId = "" + holderBean.getHolderId();
            String mobile = App.getUser(this).getMobile();

            String email = etInviteMemberUsername.getText().toString();
            String msg = etInviteMsg.getText().toString();
            // Checks run in order: empty input, then email format, then inviting oneself; each
            // shows a toast and returns before any request.
            if (StringUtil.isEmpty(email)) {
                ToastUtil.show(
                        this,
                        getResources().getString(
                                R.string.register_first_step_title));
                return;
            } else if (!CommonUtils.isEmail(email)) {
                ToastUtil.show(
                        this,
                        getResources().getString(
                                R.string.register_first_step_false_number));
                return;
            } else if (CommonUtils.respaceAtoJ(email).equals(mobile)) {
                ToastUtil.show(this,
                        getResources().getString(R.string.invite_self));
                return;
            }

            ProgressHUD.showProgress(this, R.string.loading);
            // The value sent is the normalized form, matching what the self check compared.
            email = CommonUtils.respaceAtoJ(email);
            SWHttpApi.invitation(this, email, holderId, msg);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt,
            ReturnBean<?> result, Object tag) {
        // The outcome is decided by the result code alone, and the success flag is not read; code
        // "1" means the invitation went through.
        if (result != null) {
            if ("1".equals(result.getCode())) {
                ProgressHUD.dismissProgress(this);
                Intent intent = getIntent();
                if (intent != null)
                    setResult(-1, intent);
                finish();
            } else if (BaseApi.NOHASMEMBER.equals(result.getCode())) {
                ToastUtil
                        .show(this, getResources()
                                .getString(R.string.no_has_member));
                ProgressHUD.dismissProgress(this);
            } else if (BaseApi.HAS_INVITATION.equals(result.getCode())) {
                ToastUtil.show(this,
                        getResources().getString(R.string.has_invitation));
                ProgressHUD.dismissProgress(this);
            } else if ("40003".equals(result.getCode())) {
            	ProgressHUD.dismissProgress(this);
            	Toast.makeText(this, "您的设备属于定制版，只能邀请移动号码关注", Toast.LENGTH_SHORT).show();
            } else {
                // Other codes show the server's message, or dismiss plainly when that message is
                // null.
                setLoginEnd(result.getMessage());
            }
        } else {
            // A null result means no usable reply, shown as a network error.
            setLoginEnd(R.string.unknown_network_error);
        }
    }

}
