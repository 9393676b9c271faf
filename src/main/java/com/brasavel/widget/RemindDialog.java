/*
 * A centred dialog that cannot be cancelled, shows one line of text set by show(String), and
 * closes when its content is tapped. The window is three quarters of the screen width wide and one
 * third of the screen width tall.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;

public class RemindDialog extends Dialog implements View.OnClickListener{
  private View view;
  private Context context;
  private TextView tvRmind;

  public RemindDialog(@NonNull Context context) {
    super(context, R.style.SW_Dialog);
    this.context = context;
    // show(String) depends on tvRmind, which is set up here.
    initView();
  }

  public RemindDialog(@NonNull Context context, @StyleRes int themeResId) {
    super(context, themeResId);
  }

  protected RemindDialog(@NonNull Context context, boolean cancelable,
      @Nullable DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }

  private void initView() {
    view = LayoutInflater.from(context).inflate(R.layout.dialog_remind, null);
    tvRmind= (TextView) view.findViewById(R.id.tvRmind);
    setContentView(view);
    view.setOnClickListener(this);
    // Neither the back key nor an outside touch closes the dialog. Only a tap on the content
    // closes it, through onClick.
    setCancelable(false);
    setCanceledOnTouchOutside(false);
    Window window = getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(0));
      window.setGravity(Gravity.CENTER);
      WindowManager.LayoutParams params = window.getAttributes();
      int screenWidth = ScreenUtils.getScreenWidth(context);
      // On a 1080-pixel-wide screen this gives 810 by 360 pixels.
      params.width = (screenWidth / 4) * 3;
      params.height = screenWidth / 3;
      window.setAttributes(params);
    }
  }

  public void show(String rmind){
    tvRmind.setText(rmind);
    show();
  }

  @Override
  public void onClick(View v) {
    dismiss();
  }
}
