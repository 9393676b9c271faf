/*
 * Lets the user pick male or female and returns the choice in the intent that launched the screen.
 * The current value arrives in the EXTRA_SEX_VALUE extra and decides which check mark is shown. A
 * tap on either row stores 0 or 1 under the same key and finishes with RESULT_OK.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

public class SexChooseActivity extends BaseActivity {
    /**
     * One key is used both for the incoming preset value and for the returned choice.
     */
    public static final String EXTRA_SEX_VALUE = "sex_result";
    private int sexValue;
    /**
     * The launching intent is reused as the result, so any other extras the caller put on it are
     * sent back as well.
     */
    private Intent intent;
    @ViewInject(R.id.layout_man)
    private View manChoose;
    @ViewInject(R.id.male_chose)
    private View manChooseFlag;
    @ViewInject(R.id.layout_femail)
    private RelativeLayout femailChoose;
    @ViewInject(R.id.femail_chose)
    private View femailChooseFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sex_choose,
                R.string.add_capsule_sex_hint, true);
        ViewUtils.inject(this);
        getSexData();
        showView(sexValue);
    }

    private void getSexData() {
        intent = getIntent();
        // A missing extra gives -1, which showView shows as no selection.
        sexValue = intent.getIntExtra(EXTRA_SEX_VALUE, -1);
    }

    // 0 = male, 1 = female, anything else = none selected
    private void showView(int sex) {
        if (sex == 0) {
            manChooseFlag.setVisibility(View.VISIBLE);
            femailChooseFlag.setVisibility(View.GONE);
        } else if (sex == 1) {
            femailChooseFlag.setVisibility(View.VISIBLE);
            manChooseFlag.setVisibility(View.GONE);
        } else {
            manChooseFlag.setVisibility(View.GONE);
            femailChooseFlag.setVisibility(View.GONE);
        }
    }

    /**
     * The chosen value overwrites the key's incoming value before the intent is returned.
     */
    private void setResultBack() {
        intent.putExtra(EXTRA_SEX_VALUE, sexValue);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Leaving without tapping a row (for example with Back) sets no result, so the caller gets its
     * default result code.
     */
    @OnClick({R.id.layout_man, R.id.layout_femail})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.layout_man:
                sexValue = 0;
                setResultBack();
                break;
            case R.id.layout_femail:
                sexValue = 1;
                setResultBack();
                break;
        }
    }

}
