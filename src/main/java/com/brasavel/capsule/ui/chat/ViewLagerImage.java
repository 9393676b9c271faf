/*
 * Builds a dialog whose only content is a full-window ImageView on black, scaled to fit without
 * cropping, and asks GlideUtil to load the given path into it. Tapping the image is the way to
 * dismiss it.
 */
package com.brasavel.capsule.ui.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brasavel.utils.GlideUtil;

/**
 * Shows a picture message's local file over the whole screen; a tap closes it.
 */
public class ViewLagerImage extends Dialog {

    public ViewLagerImage(Context context, int themeResId, String path) {
        super(context, themeResId);
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The dialog window itself is set to fill the screen, because the view's MATCH_PARENT only
        // fills whatever size the window has.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        GlideUtil.showImage(context, path, imageView);
    }
}
