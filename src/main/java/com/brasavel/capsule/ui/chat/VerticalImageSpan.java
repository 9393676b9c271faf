/*
 * Places an inline drawable so that its vertical middle matches the middle of the text line.
 * getSize enlarges the line metrics when the image is taller than the font, and draw then centres
 * the image between the top and bottom the layout passes in.
 */
package com.brasavel.capsule.ui.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan drawn centred on the text line instead of on its baseline. The line grows to fit an
 * image taller than the text.
 */
public class VerticalImageSpan extends ImageSpan {

    public VerticalImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // For example, ascent -28 and descent 8 give fontHeight 36 and centerY -10. A 60px
            // image then asks for ascent -40 and descent 20, so the line grows in both directions.
            int centerY = fmPaint.ascent + fontHeight / 2;

            fm.ascent = Math.min(fmPaint.ascent, centerY - drHeight / 2);
            fm.top = fm.ascent;
            fm.descent = Math.max(fmPaint.descent, centerY + drHeight / 2);
            fm.bottom = fm.descent;
        }
        // The width is taken from rect.right, so the drawable bounds are expected to start at left
        // 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // For example, top 0, bottom 60 and an image 40 tall give transY 10.
        int transY = (bottom + top) / 2 - (drawable.getBounds().bottom - drawable.getBounds().top) / 2;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
