/*
 * Presents a three-button menu for choosing a picture source and reports the choice only through
 * the result code: 2 for take picture, 3 for choose from photos, 1 for dismiss. The launching
 * intent, with whatever extras it carries, is sent back as the result data.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;

public class HeadImageChoiceActivity extends Activity {
    @ViewInject(R.id.button_take_picture)
    private Button takePicButton;
    @ViewInject(R.id.button_choice_from_photo)
    private Button choicePicButton;
    @ViewInject(R.id.button_dismiss)
    private Button dismissButton;
    /**
     * Kept from onCreate so that each button can return the caller's own intent.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_popupmenu);
        ViewUtils.inject(this);
        intent=getIntent();
    }


    /**
     * The caller tells the choices apart by result code alone, so these three numbers must match
     * the values the caller tests for.
     */
    @OnClick(value = {R.id.button_take_picture, R.id.button_choice_from_photo, R.id.button_dismiss})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_take_picture:
                setResult(2, intent);
                finish();
                break;
            case R.id.button_choice_from_photo:
                setResult(3, intent);
                finish();
                break;
            case R.id.button_dismiss:
                setResult(1, intent);
                finish();
                break;
            default:
                break;
        }
    }
}
