/*
 * Draws the drawable as a bitmap shader, centre-cropped, in a circle whose radius is half the
 * shorter side of the padded content box. It then optionally strokes a ring just inside that
 * circle's edge. getBitmap turns any drawable into a bitmap, and onDraw rebuilds the shader matrix
 * and shader on every draw, so a resize or a new drawable is always picked up. The setters only
 * store a value and invalidate.
 */
package com.brasavel.widget.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture center-cropped inside a circle, with an optional ring around
 * it. The ring is 2 dp wide by default and has no color until setBorderColor is called; a color
 * of 0 hides it again.
 */
public class CircleImageView extends ImageView {

    /**
     * Its shader is replaced on every draw.
     */
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();

    /**
     * A color of 0 means no ring, which onDraw checks.
     */
    private int mBorderColor = 0;
    private int mBorderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // super is called directly so the scale type is set on ImageView itself. The visible crop,
        // however, comes from the shader matrix in onDraw.
        super.setScaleType(ScaleType.CENTER_CROP);
        // 2 dp rounded to the nearest px. At density 1.5 that is 3.5, which becomes 3.
        mBorderWidth = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        invalidate();
    }

    /**
     * Ring width in px.
     */
    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    /**
     * The drawable as a bitmap. Other drawables (colors, transitions) are drawn into a new one on
     * each draw, so a changing drawable is followed.
     */
    private Bitmap getBitmap(Drawable drawable, int width, int height) {
        // A BitmapDrawable's own bitmap is returned as is, with no new allocation.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as a ColorDrawable, which reports -1, are
        // rendered at the content box size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the box can be empty, and creating a zero-size bitmap would throw.
        if (width <= 0 || height <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = Math.min(width, height) / 2f;

        if (drawable != null) {
            Bitmap bitmap = getBitmap(drawable, width, height);
            // center crop the bitmap into the content box
            float scale = Math.max(width / (float) bitmap.getWidth(),
                    height / (float) bitmap.getHeight());
            // The larger scale makes the bitmap cover the whole box. For example, a 200x100 bitmap
            // in a 100x100 box gives max(0.5, 1) = 1.
            mShaderMatrix.setScale(scale, scale);
            // Centres the scaled bitmap on the circle. In that example with no padding, x is 50 -
            // 100 = -50 and y is 50 - 50 = 0, cropping 50 px from each side.
            mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
                    cy - bitmap.getHeight() * scale / 2f);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(mShaderMatrix);
            mBitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, mBitmapPaint);
        }

        if (mBorderWidth > 0 && mBorderColor != 0) {
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // The ring is drawn at radius minus half the stroke, so its outer edge meets the
            // picture's edge. With radius 50 and width 4, the stroke runs from 46 to 50.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
