/*
 * Shows a device's IMEI and, when the server returns one, its bind code as a QR image, and lets
 * the user leave the device: an admin unbinds it, anyone else stops following it. onCreate reads
 * the user and holder from the intent extras and sizes the views to the screen. It then requests
 * the QR info behind a progress overlay; onApiResult draws the reply through setQRImage and
 * setLayoutState. The cancel button opens a confirm dialog whose confirm button sends either the
 * unbind or the cancel-follow request. On success both paths clear local data for the holder and
 * return to MainTabActivity; the activity owns both bitmaps and recycles them in onDestroy.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.QRCodeInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.QRCodeUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;

/**
 * Every server reply arrives through BaseApi.Callback, so one handler serves the QR, unbind and
 * cancel-follow requests, told apart by ApiEnum.
 */
public class HolderQRActivity extends BaseActivity implements BaseApi.Callback {
    /**
     * Self reference, so the dialog's anonymous listener can pass this activity as the Context and
     * callback.
     */
    private HolderQRActivity act;
    @ViewInject(R.id.cancel_button)
    private Button btnCancel;
    @ViewInject(R.id.holder_bind_code)
    private TextView tvBindCode;
    @ViewInject(R.id.holder_imei_code)
    private TextView tvIMEICode;
    @ViewInject(R.id.bind_code_layout)
    private LinearLayout bindCodeLayout;
    @ViewInject(R.id.icapsoo_image)
    private ImageView ivQRCode;
    /** 用于存储二维码Bitmap实例，以销毁 */
    private Bitmap mQRBitmap;
    /** logo的Bitmap实例 */
    private Bitmap mLogBitmap;
    /**
     * Kept as a field so both dialog buttons can dismiss the same instance; showDialog replaces it
     * on each call.
     */
    private MessageDialog dialog;
    /**
     * Holder from the intent extra; the QR request, the dialog texts and all local deletions key
     * on it.
     */
    private HolderBean currentHolder;
    private User currentUser;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_qrcode, R.string.device_info, true);
        ViewUtils.inject(this);
        act = this;
        // A missing user sends the app back to login, and none of the setup below runs.
        currentUser = (User) getIntent()
                .getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(this);
        } else {
            currentHolder = (HolderBean) getIntent().getSerializableExtra(
                    "current_holder");
            if (currentHolder == null) {
                // Without a holder there is nothing to show, so the screen closes without making
                // any request.
                finish();
            } else {
                setViewDimension(getScreenWidth());
                if (currentHolder.isAdmin()) {
                    btnCancel.setText(getResources()
                            .getString(R.string.unbound));
                }
                // The bind-code row stays hidden until the server says there is a bind code;
                // meanwhile the local IMEI is shown, and setLayoutState later overwrites it with
                // the server's.
                bindCodeLayout.setVisibility(View.GONE);
                tvIMEICode.setText(currentHolder.getImei());
                // The reply comes back as GET_QR_CODE_2 in onApiResult, which dismisses the
                // overlay shown next on both success and failure.
                SWHttpApi.getDeviceQRCodeInfo(this,
                        currentHolder.getHolderId());
                ProgressHUD.showProgress(act, R.string.getting_infomation);
            }
        }

    }

    /**
     * Encodes the bind code when there is one, otherwise the IMEI, into a 220dp square QR bitmap
     * with the logo; for example, an empty bind code with IMEI "X" draws "X".
     */
    private void setQRImage(QRCodeInfo codeInfo) {
        // The logo is decoded once and reused for any later redraw.
        if (mLogBitmap == null) {
            mLogBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.logo);
        }
        // The previous bitmap is kept until the ImageView shows the new one, so the view never
        // draws a recycled bitmap.
        Bitmap oldQr = mQRBitmap;
        if (StringUtil.isEmpty(codeInfo.getBindCode())) {
            mQRBitmap = QRCodeUtils.createImage(codeInfo.getImei(), CommonUtils
                    .dip2px(this, 220), CommonUtils.dip2px(this, 220),
                    mLogBitmap);
        } else {
            mQRBitmap = QRCodeUtils.createImage(codeInfo.getBindCode(),
                    CommonUtils.dip2px(this, 220), CommonUtils
                            .dip2px(this, 220), mLogBitmap);
        }

        ivQRCode.setImageBitmap(mQRBitmap);
        if (oldQr != null) {
            oldQr.recycle();
        }
        setLayoutState(codeInfo);
    }

    /**
     * Makes the same choice as setQRImage: the bind-code row is visible only when the QR encodes
     * the bind code.
     */
    private void setLayoutState(QRCodeInfo codeInfo) {
        if (currentHolder != null) {
            tvIMEICode.setText(codeInfo.getImei());
            if (StringUtil.isEmpty(codeInfo.getBindCode())) {
                bindCodeLayout.setVisibility(View.GONE);
            } else {
                bindCodeLayout.setVisibility(View.VISIBLE);
                tvBindCode.setText(codeInfo.getBindCode());
            }
        }
    }

    /**
     * Width in pixels of the default display, read through the older Display.getWidth call.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    private void setViewDimension(int screenWidth) {
        ViewGroup.LayoutParams lpQR = ivQRCode.getLayoutParams();
        // The image becomes a square 80% of the screen width, and the button gets the same width;
        // a 1080 px screen gives 864 px for both, with the cast truncating any fraction.
        lpQR.height = lpQR.width = (int) (screenWidth * 0.8);
        ivQRCode.setLayoutParams(lpQR);

        ViewGroup.LayoutParams lpButtonCancel = btnCancel.getLayoutParams();
        lpButtonCancel.width = (int) (screenWidth * 0.8);
        btnCancel.setLayoutParams(lpButtonCancel);
    }

    @OnClick(R.id.cancel_button)
    public void onClick(View v) {
        // Only the cancel button is bound, so the switch has a single case.
        switch (v.getId()) {
            case R.id.cancel_button:
                showDialog();
                break;
        }
    }

    /**
     * Builds a fresh confirm dialog on each call; the title and message follow admin status,
     * matching the button label set in onCreate.
     */
    private void showDialog() {
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_cancel_attention, null);
        Button btn_sbgg = (Button) dialogView.findViewById(R.id.btn_sbgg);
        Button btn_add = (Button) dialogView.findViewById(R.id.btn_add);
        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tv_message = (TextView) dialogView
                .findViewById(R.id.tv_message);
        if (currentHolder.isAdmin()) {
            tv_title.setText(R.string.unbound);
            tv_message.setText(R.string.unbund_after);
        } else {
            tv_title.setText(R.string.cancel_focused);
            tv_message.setText(R.string.unattention_after);
        }

        dialog = new MessageDialog(this, R.style.dw_dialog, dialogView);
        dialog.show();

        btn_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 管理员解绑设备，其他人取消关注
                if (currentHolder.isAdmin()) {
                    // The admin path needs a non-zero id and a non-empty IMEI, otherwise it asks
                    // the user to log in again.
                    HolderBean bean = currentHolder;
                    if (bean != null && bean.getHolderId() != 0
                            && bean.getImei() != null
                            && !bean.getImei().equals("")) {
                        ProgressHUD
                                .showProgress(act, R.string.unbound);
                        SWHttpApi.unBoundDevice(act, bean.getHolderId(),
                                bean.getImei());
                    } else {
                        Toast.makeText(act, R.string.set_again_login,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A non-admin only needs some current holder to exist locally, but the request
                    // names the holder from the intent, with the logged-in user's id as a string.
                    String memberId = "" + App.getUser(act).getId();
                    HolderBean bean = DBAdapter.getCurrentHolder(act);
                    if (bean != null) {
                        ProgressHUD
                                .showProgress(act, R.string.canceling);
                        SWHttpApi.cancelFollow(act, memberId,
                                String.valueOf(currentHolder.getHolderId()));
                    } else {
                        ToastUtil.show(act, R.string.set_again_login);
                    }
                }
                // The dialog closes in every branch, including when no request was sent.
                dialog.dismiss();
            }
        });

        // This button only closes the dialog and sends nothing.
        btn_sbgg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt,
            ReturnBean<?> result, Object tag) {
        // Any success first hides the progress overlay; a failure shows the server message when a
        // result exists, otherwise a generic failure text.
        if (success) {
            ProgressHUD.dismissProgress(this);
            switch (apiInt) {
                case CANCEL_FOLLOW:
                    // Follower cleanup removes the holder row, its chat messages and its push
                    // data; when no holders remain, all local data is wiped.
                    DBAdapter.delHolder(this, currentHolder);
                    AmrManager.getManager(this).clearMessage(
                            String.valueOf(currentUser.getId()),
                            String.valueOf(currentHolder.getHolderId()));
                    DBAdapter.deletePushDataByHolderId(this, currentHolder.getHolderId());
                    if (DBAdapter.getHolders(this).size() == 0) {
                        DBAdapter.delAllData(this);
                    }
                    Toast.makeText(this,
                            getResources().getString(R.string.cancel_succeed),
                            Toast.LENGTH_SHORT).show();
                    Intent mainTableIntent = new Intent(this,
                            MainTabActivity.class);
                    // CLEAR_TOP returns to an existing main tab screen and drops this one; the
                    // extra carries the device-list refresh flag.
                    mainTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainTableIntent.putExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", true);
                    startActivity(mainTableIntent);
                    finish();
                    break;
                case UNBOUND_DEVICE:
                    AmrManager.getManager(this).clearMessage(
                            String.valueOf(currentUser.getId()),
                            String.valueOf(currentHolder.getHolderId()));
                    // Unbinding clears all push messages, not only this holder's as the
                    // cancel-follow path does.
                    DBAdapter.clearPushMessage(this);
                    DBAdapter.delHolder(this, currentHolder);
                    if (DBAdapter.getHolders(this).size() == 0) {
                        DBAdapter.delAllData(this);
                    }
                    mainTableIntent = new Intent(this,
                            MainTabActivity.class);
                    mainTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainTableIntent.putExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", true);
                    startActivity(mainTableIntent);
                    finish();
                    break;
                case GET_QR_CODE_2:
                    // The reply can arrive after the screen started closing; drawing is skipped
                    // then.
                    if (!isFinishing()) {
                        QRCodeInfo info = (QRCodeInfo) result.getObject();
                        setQRImage(info);
                    }
                    break;
            }
        } else {
            if (result != null) {
                ProgressHUD.dismissProgress(this, false,
                        result.getMessage());
            } else {
                ProgressHUD.dismissProgress(this, false,
                        R.string.request_failure);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Both bitmaps are recycled and nulled before the superclass call, because this activity
        // created them.
        if (mLogBitmap != null) {
            mLogBitmap.recycle();
            mLogBitmap = null;
        }
        if (mQRBitmap != null) {
            mQRBitmap.recycle();
            mQRBitmap = null;
        }
        super.onDestroy();
    }

}
