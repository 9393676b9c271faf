/*
 * Lets the user add a new SOS number for a holder device or replace an existing one. The screen
 * starts pre-filled from the "name" and "phonenumber" extras, and a non-empty "phonenumber"
 * switches the OK button from the add request to the edit request. The right title button opens
 * the system phone picker, and onActivityResult runs two contact queries to fill the name and
 * number fields. The server reply in onApiResult closes the screen with RESULT_OK on code "1";
 * otherwise it shows an error through the progress overlay.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

public class AddFamilyNumberActivity extends BaseActivity implements BaseApi.Callback, View.OnClickListener {
    @ViewInject(R.id.et_name)
    private EditText et_name;
    @ViewInject(R.id.et_phone)
    private EditText et_phone;
    /**
     * Number passed in by the caller; when non-null and non-empty, onClick takes the edit path and
     * sends this as the number to be replaced.
     */
    private String oldMobile=null;
    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    public final static int PhoneRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_add_emergency_contact, R.string.set_add_number, R.string.set_sos_by_phone, this, true);
        // Injection must follow the layout call so et_name and et_phone resolve before the extras
        // below are written into them.
        ViewUtils.inject(this);

        // With no extras, oldMobile stays null and the screen acts in add mode with empty fields.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            oldMobile = extras.getString("phonenumber");
            et_name.setText(extras.getString("name")); // 添加用户名
            et_phone.setText(extras.getString("phonenumber")); // 添加电话号码
        }
    }

    /**
     * Only btn_ok is bound by the annotation; the right title button case below is reached through
     * the listener passed to setContentViewWithRightText.
     */
    @Override
    @OnClick(R.id.btn_ok)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_abs_btn_right:
                // Asks a picker for a single phone entry; the returned URI is read in
                // onActivityResult under PhoneRequestCode.
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);                                  // 开启系统电话本
                it.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // If no app can handle the intent, the exception is only logged and the screen
                // stays as it was.
                try {
                    startActivityForResult(it, PhoneRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.btn_ok://是否通过电话号码修改sos电话号码
                if (oldMobile != null && !oldMobile.equals("")) {
                    // The check is untrimmed, so a name of only spaces passes here and is then
                    // trimmed before it is sent.
                    if (et_name.getText().toString().equals("")) {
                        ToastUtil.show(this,R.string.add_sos_input_name);
                        return;
                    }
                    if (et_phone.getText().toString().equals("")) {
                        ToastUtil.show(this,R.string.add_sos_input_number);
                        return;
                    }

                    // The holder is supplied by the caller; without it no request is sent and no
                    // message is shown.
                    HolderBean currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");

                    if (currentHolder != null) {
                        ProgressHUD.showProgress(this, getString(R.string.security_update_editor) + "...");
                        // Sends the trimmed name, oldMobile as the number to replace, and the new
                        // number as typed; the reply comes back as EDITOR_SOS_ADMIN.
                        SWHttpApi.editorSOSAdmin(this, currentHolder.getHolderId() + "",
                                et_name.getText().toString().trim(), oldMobile, et_phone.getText().toString());
                    }
                } else {//不通过sos电话直接添加sos号码
                    if (et_name.getText().toString().equals("")) {
                        ToastUtil.show(this,R.string.add_sos_input_name);
                        return;
                    }
                    if (et_phone.getText().toString().equals("")) {
                        ToastUtil.show(this,R.string.add_sos_input_number);
                        return;
                    }
                    HolderBean currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
                    if (currentHolder != null) {
                        ProgressHUD.showProgress(this, R.string.loading);
                        // The add path sends the name untrimmed and rewrites the number, e.g. "+86
                        // 138-0000" becomes "+86p138p0000".
                        SWHttpApi.addSOSNumber(this, "" + currentHolder.getHolderId(), et_name.getText()
                                .toString(), replaceStringByIndex(et_phone.getText().toString()));
                    }
                }
                break;

            default:
                break;
        }
    }

    // 从通讯录选择联系人后，填入姓名和电话号码
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These stay null when a query finds no row, and the null checks below then leave the
        // fields untouched.
        String phonenumber = null;
        String name = null;
        String contactID = null;
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case PhoneRequestCode:
                        if (data != null) {
                            Uri uri = data.getData(); // 选择联系人返回的uri
                            Cursor cursor = null; // 查询的结果放在这个cursor里
                            try {                                                                   // 查询显示名称和ID
                                // First query reads the display name and row _ID from the URI the
                                // picker returned.
                                cursor = getContentResolver().query(uri, null, null, null, null);
                                if (cursor.moveToFirst()) {
                                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            // Second query looks up the phone table row whose _ID equals the id
                            // read above and takes its number.
                            if (contactID != null) {
                                cursor = null;
                                try {                                                               // 查询手机返回的结果
                                    cursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{contactID}, null);// 以Id
                                    // 为条件进行查询
                                    if (cursor.moveToNext()) {                                      // 下一条
                                        phonenumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    }
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }

                                if (phonenumber != null)                                            // 显示手机号
                                {
                                    // Strips hyphens and spaces, e.g. "138-0000 1111" becomes
                                    // "13800001111".
                                    et_phone.setText(phonenumber.replace("-", "") // 去除符号-和空格
                                            .replace(" ", ""));
                                }
                                if (name != null)                                                   // 显示用户名
                                {
                                    et_name.setText(name);
                                }
                                // Super is called here and the return below skips the final call,
                                // so it runs once on this path; if data or contactID is null,
                                // super is not called at all.
                                super.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                        return;

                    default:
                        break;
                }
            // No break follows the inner switch, so other request codes fall through to this
            // default and reach the super call below.
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 除首字符外，非数字字符替换为p
    private String replaceStringByIndex(String phone) {
        // Keeps the first character as it is, such as a leading "+", and turns every later
        // character that CommonUtils.isNumeric rejects into "p"; null input gives "".
        final StringBuilder sb;
        if (phone == null) {
            return "";
        } else {
            sb = new StringBuilder();
            for (int i = 0; i < phone.length(); i++) {
                if (i == 0) {
                    sb.append(phone.substring(i, i + 1));
                } else {
                    String str = phone.substring(i, i + 1);
                    if (!CommonUtils.isNumeric(str)) {
                        sb.append("p");
                    } else {
                        sb.append(str);
                    }
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> returnBean, Object tags) {
        // A null returnBean means no usable reply, so the generic request failure message is
        // shown.
        if (returnBean != null) {
            // Any reply other than EDITOR_SOS_ADMIN is handled as the result of the add request.
            if (apiEnum == ApiEnum.EDITOR_SOS_ADMIN) {
                if ("1".equals(returnBean.getCode())) {
                    Intent intent = getIntent();
                    // Returns the intent that started this screen, extras included, so the caller
                    // can refresh its list.
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    ProgressHUD.dismissProgress(this, false, R.string.message_operation_failed);
                }
            } else {// 添加sos号码
                if ("1".equals(returnBean.getCode())) {
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else if ("40004".equals(returnBean.getCode())) {
                    ProgressHUD.dismissProgress(this, false, "您的设备属于定制版，只能添加移动号码作为亲情号");
                } else {
                    ProgressHUD.dismissProgress(this, false, returnBean.getMessage());
                }
            }
        } else {
            ProgressHUD.dismissProgress(this, false, R.string.request_failure);
        }
    }
}
