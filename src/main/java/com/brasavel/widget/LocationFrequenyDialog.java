package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Dialog showing a view the caller has inflated; the caller wires the view's buttons.
 */
public class LocationFrequenyDialog extends Dialog {

    public LocationFrequenyDialog(Context context, int themeResId, View content) {
        super(context, themeResId);
        setContentView(content);
    }
}
