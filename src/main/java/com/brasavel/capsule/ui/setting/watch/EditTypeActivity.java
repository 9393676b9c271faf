/*
 * Lets the user choose one of two member types and returns the choice. The chosen type is shown by
 * which of two tick images is visible. The starting type comes from the "type" extra, tapping
 * either row moves the tick and updates type, and save sends type back as "back_type". The header
 * text depends on the device type of the holder passed in "current_holder".
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;

public class EditTypeActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.tv_type)
    private TextView tvType;
    private HolderBean holder;

    @ViewInject(R.id.iv_type0)
    private ImageView iv_type0;

    @ViewInject(R.id.iv_type1)
    private ImageView iv_type1;

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_type_choose, R.string.member_choose_type, R.string.save, this, true);
        ViewUtils.inject(this);
        // If the extra is missing, type is -1, both images keep their layout visibility, and
        // saving returns -1 unless a row was tapped first.
        type = getIntent().getIntExtra("type", -1);
        holder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (type == 0) {
            iv_type0.setVisibility(View.VISIBLE);
            iv_type1.setVisibility(View.GONE);
        } else if (type == 1) {
            iv_type0.setVisibility(View.GONE);
            iv_type1.setVisibility(View.VISIBLE);
        }

        setTypeText();
    }

    private void setTypeText() {
        // Requires a non-null holder. Device types without chat show member_type2, and the others
        // show member_type0.
        if (!App.hasChat(holder.getDevicetype())) {
            tvType.setText(getString(R.string.member_type2));
        } else {
            tvType.setText(getString(R.string.member_type0));
        }
    }

    /**
     * The annotation lists the three views whose clicks reach this method.
     */
    @OnClick({ R.id.act_abs_btn_right, R.id.layout_type0, R.id.layout_type1 })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_abs_btn_right:
            Intent intent = new Intent();
            intent.putExtra("back_type", type);
            // Returns the selected type with AddAndSetMemberActivity.TYPE_RESULT_CODE.
            setResult(AddAndSetMemberActivity.TYPE_RESULT_CODE, intent);
            finish();
            break;
        case R.id.layout_type0:
            iv_type0.setVisibility(View.VISIBLE);
            iv_type1.setVisibility(View.GONE);
            type = 0;
            break;
        case R.id.layout_type1:
            iv_type0.setVisibility(View.GONE);
            iv_type1.setVisibility(View.VISIBLE);
            type = 1;
            break;
        }
    }
}
