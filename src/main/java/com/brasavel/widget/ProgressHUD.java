/*
 * Shows a modal spinner with an optional message, keeping at most one per Context in a static map.
 * showProgress reuses the registered HUD for a context, or creates and registers one, then updates
 * its text and cancelability and shows it. dismissProgress removes the context's entry and
 * dismisses the dialog. The result overloads first toast the message, then dismiss, then call the
 * listener. Cancelling with the back key removes the entry through a cancel listener, so the next
 * showProgress builds a fresh HUD.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavel.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 进度框：每个 Context(页面)最多一个。
 * 带结果的 dismissProgress 先以 Toast 显示结果，再关闭进度框并回调 listener。
 */
public class ProgressHUD extends Dialog {

    /**
     * Receives the HUD that was removed, or null when none was registered for the context.
     */
    public interface OnProgressDismissListener {
        void onProgressDismiss(ProgressHUD dialog);
    }

    /**
     * The Context-to-HUD registry. An entry leaves it only through dismissProgress or the cancel
     * listener.
     */
    private static final Map<Context, ProgressHUD> sHuds = new HashMap<Context, ProgressHUD>();

    private TextView mMessageView;

    /**
     * Private so that HUDs are only made through showProgress, which keeps the registry in step.
     */
    private ProgressHUD(Context context) {
        super(context);
        // The title feature has to be requested before setContentView adds content further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumWidth((int) (120 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        layout.setBackgroundDrawable(background);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMessageView = new TextView(context);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (10 * density);
        layout.addView(mMessageView, lp);

        setContentView(layout);
        // A transparent window background leaves only the rounded translucent layout visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
    }

    private void setMessage(String message) {
        mMessageView.setText(message);
        // An empty or null message hides the text, so only the spinner shows, centred.
        mMessageView.setVisibility(TextUtils.isEmpty(message) ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    /**
     * This overload and the String one below are cancelable by default.
     */
    public static void showProgress(Context context, int resId) {
        showProgress(context, context.getString(resId), true);
    }

    public static void showProgress(Context context, String message) {
        showProgress(context, message, true);
    }

    public static void showProgress(Context context, int resId, boolean cancelable) {
        showProgress(context, context.getString(resId), cancelable);
    }

    private static void showProgress(Context context, String message, boolean cancelable) {
        // No HUD is created or shown for an activity that is already finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // A second call for the same context updates the existing HUD rather than stacking another
        // one.
        ProgressHUD hud = sHuds.get(context);
        if (hud == null) {
            hud = new ProgressHUD(context);
            sHuds.put(context, hud);
            final Context key = context;
            hud.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The entry is removed only if it still points at this HUD, so cancelling an
                    // older HUD cannot drop a newer one registered under the same context.
                    if (sHuds.get(key) == dialog) {
                        sHuds.remove(key);
                    }
                }
            });
        }
        hud.setMessage(message);
        // When false, the back key does not close the HUD. Touches outside never close it, because
        // of the constructor.
        hud.setCancelable(cancelable);
        if (!hud.isShowing()) {
            hud.show();
        }
    }

    /**
     * 没有进度框时什么也不做。
     */
    public static void dismissProgress(Context context) {
        // Removing the entry before dismissing means a later showProgress builds a new HUD.
        ProgressHUD hud = sHuds.remove(context);
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
    }

    public static void dismissProgress(Context context, boolean success, int resId) {
        dismissProgress(context, success, context.getString(resId), null);
    }

    public static void dismissProgress(Context context, boolean success, String message) {
        dismissProgress(context, success, message, null);
    }

    public static void dismissProgress(Context context, boolean success, int resId,
                                       OnProgressDismissListener listener) {
        dismissProgress(context, success, context.getString(resId), listener);
    }

    private static void dismissProgress(Context context, boolean success, String message,
                                        OnProgressDismissListener listener) {
        ProgressHUD hud = sHuds.remove(context);
        // The toast is shown even when no HUD was open for this context.
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.show(context, message);
        }
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
        if (listener != null) {
            // hud is null here when no HUD was registered, and the listener is still called.
            listener.onProgressDismiss(hud);
        }
    }
}
