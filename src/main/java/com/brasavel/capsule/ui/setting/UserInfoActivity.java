/*
 * Shows and edits the logged-in user's profile: avatar, account, nickname and contact phone. On
 * creation and on each new intent, initUserInfo reads the stored user, fills the views and asks
 * the server for fresh data. A successful GET_USERINFO result replaces the stored user and refills
 * the views. Saving checks the nickname and phone, writes them into currentUser, then sends them
 * with an optional picked avatar file. A successful UPDATE_USERINFO result stores the user, then
 * either opens the main screen or goes back, depending on the "requested_by_app" extra.
 */
package com.brasavel.capsule.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;
import com.brasavel.widget.imageview.CircleImageView;

import java.io.File;

import org.json.JSONObject;

/**
 * 个人信息
 */
public class UserInfoActivity extends PictureActivity implements View.OnClickListener {

    @ViewInject(R.id.userAvatar)
    private CircleImageView userAvatar;
    @ViewInject(R.id.userAccount)
    private TextView userAccount;
    @ViewInject(R.id.userNickname)
    private CommonEditText userNickname;
    @ViewInject(R.id.userTel)
    private CommonEditText userTel;
    @ViewInject(R.id.btSave)
    private Button btSave;

    /**
     * The user being edited. GET_USERINFO replaces it wholesale, while save changes its nickname
     * and phone in memory before the request returns.
     */
    private User currentUser;
    /**
     * Path of a newly picked avatar. It stays null until handleTakePicture runs, and it is
     * uploaded only if the file still exists at save time.
     */
    private String picPath;

    /**
     * Re-read from the "requested_by_app" extra on every initUserInfo call. When true, a
     * successful save opens the main screen instead of going back.
     */
    private boolean needTelFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_userinfo, R.string.myInfo, true);
        // Binds the annotated fields from the layout just set, so it must follow setContentView
        // and precede initUserInfo, which uses those fields.
        ViewUtils.inject(this);
        initUserInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that initUserInfo reads "requested_by_app" from the new
        // intent rather than the one that first started the activity.
        setIntent(intent);
        initUserInfo();
    }

    private void initUserInfo() {
        currentUser = App.getUser(this);
        needTelFlag = getIntent().getBooleanExtra("requested_by_app", false);
        // With no stored user the screen cannot work, so it hands off to login without fetching.
        if (null != currentUser) {
            initData();
            initView();
            // onApiResult dismisses this progress on both success and failure of GET_USERINFO.
            ProgressHUD.showProgress(this, R.string.loading);
            SWHttpApi.getUserInfo(this, currentUser.getId());
        } else {
            App.exitToLogin(this);
        }
    }

    private void initView() {
        userNickname.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps Save enabled only while the nickname is non-empty. For example, deleting
                // the last character disables it until something is typed again.
                int editLen = userNickname.getText().length();
                if (editLen > 0) {
                    setSubmitEnable(true);
                } else {
                    setSubmitEnable(false);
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

    private void initData() {
        GlideUtil.showImage(this, currentUser.getAvatar(), userAvatar,R.drawable.app_avatar_def);
        String mobile=currentUser.getMobile();
         mobile=mobile.replace("$", "@");
        userAccount.setText(mobile);
        userNickname.setText(currentUser.getNickName());
        userTel.setText(currentUser.getTel());
    }

    @Override
    @OnClick({R.id.btSave, R.id.userAvatar})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSave:
                // Removes every space, not just leading and trailing ones. For example, " a b "
                // becomes "ab", so a nickname of only spaces counts as empty.
                String name = userNickname.getText().toString().replace(
                        " ", "");
                String phone = userTel.getText().toString().replace(
                        " ", "");
                if (StringUtil.isEmpty(name)) {
                    ToastUtil.show(UserInfoActivity.this,
                            R.string.add_capsule_nickname_hint);
                    return;
                }

                if (StringUtil.isEmpty(phone)) {
                    ToastUtil.show(UserInfoActivity.this,
                            R.string.register_cell_phone_empty);
                    return;
                }
                // file stays null when no picture was picked or the picked path no longer exists,
                // and the request is then sent without an avatar.
                File file = null;
                if (!StringUtil.isEmpty(picPath)) {
                    file=new File(picPath);
                    if(!file.exists()){
                        file=null;
                    }
                }
                // These edits reach App storage only if UPDATE_USERINFO succeeds. On failure, only
                // the in-memory user keeps them.
                currentUser.setNickName(name);
                currentUser.setTel(phone);
                SWHttpApi.updateUserInfo(this, currentUser.getId(), name, phone, file);
                ProgressHUD.showProgress(this, R.string.saving);
                break;
            case R.id.userAvatar:
                showPopupMenu();
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String msg,
                            ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (success) {
            // A single dismiss covers both successful API kinds before the switch.
            ProgressHUD.dismissProgress(UserInfoActivity.this);

            switch (apiInt) {
                case GET_USERINFO:
                    // The user is rebuilt from the response rather than merged. The alias is reset
                    // to "", the member id is narrowed to int, and only the saved password is
                    // carried over from the previous user.
                    Oauth2LoginBean bean = (Oauth2LoginBean) result.getObject();
                    User oauthUser = new User();
                    oauthUser.setId((int) bean.getMemberId());
                    oauthUser.setPassword(currentUser.getPassword());
                    oauthUser.setAlias("");
                    oauthUser.setNickName(bean.getNickName());
                    oauthUser.setMobile(bean.getMobile());
                    oauthUser.setAvatar(bean.getAvatar());
                    oauthUser.setGender(bean.getGender());
                    oauthUser.setTel(bean.getTel());
                    App.setUser(UserInfoActivity.this, oauthUser);
                    currentUser = oauthUser;
                    initData();
                    break;
                case UPDATE_USERINFO:
                    try {
                        // isUploadFile 1 means the server stored the new avatar, and its fileUrl
                        // replaces the user's avatar. A JSON error is only printed, and the save
                        // still completes below.
                        JSONObject rsl = JsonUtil.fromObject(result.getObject());
                        int isUploadFile = rsl.getInt("isUploadFile");
                        if (isUploadFile == 1) {
                            currentUser.setAvatar(rsl.getString("fileUrl"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The user is stored whether or not the avatar fields could be read.
                    App.setUser(UserInfoActivity.this, currentUser);
                    if (needTelFlag) {
                        App.startMain(this, true);
                    } else {
                        onBackPressed();
                    }
                    break;
            }
        } else {
            switch (apiInt) {
                case GET_USERINFO:
                    ProgressHUD.dismissProgress(UserInfoActivity.this,
                            false, R.string.progress_dialog_msg_failed_default);
                    break;
                case UPDATE_USERINFO:
                    ProgressHUD.dismissProgress(UserInfoActivity.this,
                            false, R.string.revise_failed);
                    break;
            }
        }
    }

    @Override
    public void handleTakePicture(String picPath) {
        // The path is kept for the next save and previewed at once. Save is enabled even if the
        // nickname is unchanged.
        this.picPath = picPath;
        GlideUtil.showImage(UserInfoActivity.this, this.picPath, userAvatar, R.drawable.head_iamge_bg);
        setSubmitEnable(true);
        LogUtils.e("handleTakePicture");
    }

    /**
     * Switches the enabled state and the background drawable together so that the button's look
     * matches whether it can be pressed.
     */
    private void setSubmitEnable(boolean enable) {
        if (enable) {
            btSave.setEnabled(true);
            btSave.setBackgroundResource(R.drawable.bg_corner_verification_click);
        } else {
            btSave.setEnabled(false);
            btSave.setBackgroundResource(R.drawable.bg_corner_verification);
        }
    }
}
