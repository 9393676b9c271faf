/*
 * Draws a fixed-width ring track with a clockwise arc over it that starts at 12 o'clock and covers
 * progress percent of the circle. setProgress jumps straight to a value, while
 * setProgressWithAnimation moves there with a ValueAnimator. Both keep the value in 0..100 and
 * cancel any animation still running, so only one source writes progress at a time. onDraw fits
 * the largest square into the padded content area and draws both strokes inside it.
 */
package com.brasavel.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Ring that fills clockwise from the top. Progress is a percentage, 0 to 100 of the full ring.
 */
public class CircularProgressBar extends View {

    private static final int BACKGROUND_COLOR = 0xFFE5E5E5;
    private static final int PROGRESS_COLOR = 0xFF4FC3F7;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Percent of the ring, kept within 0..100: every setter clamps, and the animator only moves
     * between clamped endpoints.
     */
    private float progress = 0;
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The 8 dp width converted to px. Both paints use it, so the arc lies exactly on the
        // track.
        float strokeWidth = 8 * context.getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(BACKGROUND_COLOR);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        // A round cap extends each end of the arc by half the stroke width, so even 0 percent
        // shows a dot.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(PROGRESS_COLOR);
    }

    public void setProgress(float progress) {
        // Without the cancel, the running animation would overwrite this value on its next frame.
        if (animator != null) {
            animator.cancel();
        }
        // Clamped, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Moves from the current progress to the new one in duration ms.
     */
    public void setProgressWithAnimation(float progress, int duration) {
        // A running animation is cancelled first. The new one starts from wherever that animation
        // stopped, so the ring does not jump.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.progress, Math.max(0, Math.min(100, progress)));
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Runs on every frame. It writes the field directly because setProgress would
                // cancel this very animator.
                CircularProgressBar.this.progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke to keep the
        // ring inside the square.
        float half = backgroundPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square. For example, with width 200, height 100 and no padding, size is 100,
        // left is 50 and top is 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        rect.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(rect, backgroundPaint);
        // -90 degrees is the top of the circle. The sweep scales percent to degrees, so 25 gives
        // 90 degrees.
        canvas.drawArc(rect, -90, 360 * progress / 100f, false, progressPaint);
    }
}
