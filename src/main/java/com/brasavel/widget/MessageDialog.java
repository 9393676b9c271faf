package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Message dialog showing a view the caller has inflated. A touch outside does not close it; the
 * content's own buttons do.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int themeResId, View content) {
        super(context, themeResId);
        setContentView(content);
        setCanceledOnTouchOutside(false);
    }
}
