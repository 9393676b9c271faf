package com.brasavel.capsule.ui.chat;

import android.content.Context;

import com.brasavel.widget.MeasureGridView;

/**
 * Sticker page grid; a MeasureGridView, so it is as tall as all its rows.
 */
public class MyGridView extends MeasureGridView {

    public MyGridView(Context context) {
        super(context);
    }
}
