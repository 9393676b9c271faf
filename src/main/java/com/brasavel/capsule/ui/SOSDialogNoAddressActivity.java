/*
 * Shows an SOS alert for a holder given only by id, using the holder's name from the database.
 * "Look" opens MainTabActivity with that holder id and cmd 2, and both buttons close the dialog.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;

public class SOSDialogNoAddressActivity extends Activity {

    @ViewInject(R.id.tv_message)
    private TextView tv_message;

    private long holderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_android_device_sos_dialog);
        ViewUtils.inject(this);
        // Touching outside the dialog does not close it.
        setFinishOnTouchOutside(false);
        // When the extra is missing, the id defaults to 0; the message is then filled in only if
        // the database has a holder with that id.
        holderId = getIntent().getLongExtra("holderId", 0l);
        HolderBean bean = DBAdapter.getHolderById(this, holderId);
        if (null != bean) {
            String message = String.format(getString(R.string.sosDialogMessage),
                    bean.getHolderName());
            tv_message.setText(message);
        }
    }

    @OnClick({R.id.btn_close, R.id.btn_look})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_look:
                Intent main = new Intent(this, MainTabActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Hands the holder id and cmd 2 to MainTabActivity as extras; what cmd 2 triggers
                // there is decided by that activity.
                main.putExtra("holderId", holderId);
                main.putExtra("cmd", 2);
                startActivity(main);
                finish();
                break;
        }
    }


}
