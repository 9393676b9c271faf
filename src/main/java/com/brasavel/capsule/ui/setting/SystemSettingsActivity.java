/*
 * Shows the account header and the system options: message reminders, feedback, about, update
 * check and logout. onCreate fills the avatar, nickname and phone number once. onResume refreshes
 * the nickname, avatar and update label each time the screen comes back, and sends the user to
 * login if none is stored. The update state lives in the shared App.isHasVersion string:
 * checkUpdate reads it to choose between a toast, a server check or a download, and onApiResult
 * writes it after a failed check. Logout goes through a confirm dialog that is created once and
 * dismissed in onDestroy.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.utils.DownloadService;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.textview.SuperTextView;

public class SystemSettingsActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.stvMsgRemind)
    SuperTextView stvMsgRemind;
    @ViewInject(R.id.stvFeedback)
    SuperTextView stvFeedback;
    @ViewInject(R.id.stvAbout)
    SuperTextView stvAbout;
    @ViewInject(R.id.stvCheckUpdate)
    SuperTextView stvCheckUpdate;
    @ViewInject(R.id.stvAccount)
    SuperTextView stvAccount;
    @ViewInject(R.id.civAvatar)
    ImageView userAvatar;
    @ViewInject(R.id.btExit)
    Button btExit;
    @ViewInject(R.id.tvNickname)
    TextView tvNickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_system_settings, R.string.system_settings,
                true);
        ViewUtils.inject(this);

        User user = App.getUser(this);
        if (user != null) {
            GlideUtil.showImage(SystemSettingsActivity.this, user.getAvatar(), userAvatar,
                    R.drawable.app_avatar_def);
            // The mobile number is shown only here, formatted by CommonUtils.respaceJtoA; onResume
            // does not refresh it.
            stvAccount.setRightString(CommonUtils.respaceJtoA(user.getMobile()));
            tvNickname.setText(user.getNickName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVersionView();
    }

    /**
     * Runs on every resume, so changes made in other screens, such as the user profile, appear on
     * return.
     */
    private void setVersionView() {
        User user = App.getUser(this);
        if (user != null) {
            tvNickname.setText(user.getNickName());
            GlideUtil.showImage(SystemSettingsActivity.this, user.getAvatar(), userAvatar,
                    R.drawable.app_avatar_def);
        } else {
            // No stored user means there is no session, so the screen hands off to login.
            App.exitToLogin(this);
        }

        // The value "2" leaves the label blank, "0" shows that there is no new version, and any
        // other value shows that a new version exists.
        if (App.isHasVersion.equals("2")) {
            stvCheckUpdate.setRightString("");
        } else {
            if (App.isHasVersion.equals("0")) {
                stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
            } else {
                stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before destruction keeps a showing dialog from outliving the
        // activity's window.
        if (mExitDialong != null) mExitDialong.dismiss();
        super.onDestroy();
    }

    private void showPopupMenu() {
        intDialog();
        mExitDialong.show();
    }


    private Dialog mExitDialong;

    /**
     * Creates the logout confirmation once and reuses it; confirming logs out through
     * App.exitToLogin.
     */
    private void intDialog() {
        if (mExitDialong == null) {
            mExitDialong = new ConfirmDialog(this, R.string.loginout_message, R.string.exit) {
                @Override
                public void onConfirm() {
                    App.exitToLogin(SystemSettingsActivity.this);
                }
            };
        }
    }

    @Override
    @OnClick({R.id.userInfoLayout, R.id.stvMsgRemind, R.id.stvCheckUpdate,
            R.id.stvFeedback, R.id.stvAbout, R.id.btExit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.userInfoLayout:
                Intent intent = new Intent(SystemSettingsActivity.this, UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.stvMsgRemind:
                Intent intent2 = new Intent(this, AlarmRemindSetActivity.class);
                startActivity(intent2);
                break;
            case R.id.stvCheckUpdate:
                checkUpdate();
                break;

            case R.id.stvFeedback:
                Intent intent1 = new Intent(this, FeedBackActivity.class);
                startActivity(intent1);
                break;
            case R.id.stvAbout:
                Intent intent3 = new Intent(this, AboutCapsuleActivity.class);
                startActivity(intent3);
                break;
            case R.id.btExit:
                showPopupMenu();
                break;
        }

    }

    /**
     * "0" just repeats that nothing is new, "2" asks the server through SWHttpApi with the
     * installed version code, and any other value is passed to DownloadService as the download
     * URL.
     */
    private void checkUpdate() {
        if (App.isHasVersion.equals("0")) {
            ToastUtil.show(this, R.string.checking_no_newversion);
        } else {
            if (App.isHasVersion.equals("2")) {
                SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(this));
            } else {
                // App.isDownload is set before DownloadService starts, so a second tap shows the
                // downloading toast instead of starting another download.
                if (App.isDownload) {
                    ToastUtil.show(this, R.string.set_downloading);
                } else {
                    App.isDownload = true;
                    Intent intent2 = new Intent(this, DownloadService.class);
                    intent2.putExtra("downloadUrl", App.isHasVersion);
                    startService(intent2);

                }

            }
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (success && result != null) {
            CheckUpdateBean checkUpdateBean = (CheckUpdateBean) result.getObject();
            if (checkUpdateBean.getStatus() == 0) {
                ToastUtil.show(this, R.string.checking_no_newversion);
                stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
            } else {
                DownloadManager downloadManager = new DownloadManager(this, checkUpdateBean.getDownload(), checkUpdateBean.getContent());
                downloadManager.showCheckDialog(checkUpdateBean.getStatus(), this);
                stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
            }
        } else {
            ToastUtil.show(this, R.string.checking_no_newversion);
            // A failed check stores "0", so later taps on the update row only show the toast and
            // do not query the server again.
            App.isHasVersion = "0";
            stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
        }
    }
}
