/*
 * Draws a vertical picker whose items come from a WheelAdapter and moves it by touch or by code.
 * Drags feed doScroll, which adds to scrollingOffset and, each time the offset passes a whole item
 * height, moves currentItem and keeps the remainder. Flings and animated setCurrentItem calls
 * drive the same doScroll from a Scroller, one frame per posted scrollStep. When a fling ends, or
 * a finger lifts with no fling running, justify animates the leftover offset to zero or onto the
 * neighbouring item, and scroll listeners then hear the finish.
 */
package com.brasavel.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel picker. The items come from a WheelAdapter, the current item sits between two
 * lines in the middle, and the wheel is dragged or flung by touch and always comes to rest on an
 * item. A cyclic wheel wraps from the last item to the first.
 */
public class WheelView extends View {

    /**
     * Length in ms of an animated setCurrentItem; justify uses half of it.
     */
    private static final int SCROLL_DURATION = 400;
    private static final int FRAME_DELAY = 16;

    private static final int CURRENT_TEXT_COLOR = 0xFF333333;
    private static final int ITEM_TEXT_COLOR = 0xFF999999;
    private static final int LINE_COLOR = 0xFFCCCCCC;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;

    /**
     * 当前项相对中心的偏移(px)，正值表示内容下移
     */
    private int scrollingOffset;
    /**
     * True between the start and finish notifications, so listeners hear one start and one finish
     * across any drags, flings and justifications in between.
     */
    private boolean isScrollingPerformed;
    /**
     * Set while an animation lands on an item by itself, so its end only finishes scrolling; left
     * false for a fling, whose end calls justify.
     */
    private boolean justifying;
    /**
     * Scroller Y at the previous frame; each animation starts from Y 0, so this is reset to 0
     * before every start.
     */
    private int lastScrollY;

    private TextPaint currentPaint;
    private TextPaint itemPaint;
    private Paint linePaint;

    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * Created without a looper argument, so frames run on the thread that built the view.
     */
    private final Handler animationHandler = new Handler();

    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();
    private List<OnWheelClickedListener> clickingListeners = new LinkedList<OnWheelClickedListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Pixels per sp, so the text sizes below follow the font scale; the divider stroke is at
        // least 1px.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                context.getResources().getDisplayMetrics());
        currentPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setColor(CURRENT_TEXT_COLOR);
        currentPaint.setTextSize(20 * sp);
        itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setColor(ITEM_TEXT_COLOR);
        itemPaint.setTextSize(18 * sp);
        linePaint = new Paint();
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1, sp));

        scroller = new Scroller(context, new DecelerateInterpolator());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any running animation where it is.
                stopAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the previous minus the current finger Y, so negating it makes a
                // downward drag positive, moving content down.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int h = getItemHeight();
                int count = adapter.getItemsCount();
                // Fling bounds in px from Y 0: non-cyclic travel stops with item 0 or the last
                // item centred; a cyclic wheel gets half the int range each way, effectively
                // unbounded.
                int maxY = cyclic ? Integer.MAX_VALUE / 2 : currentItem * h;
                int minY = cyclic ? -Integer.MAX_VALUE / 2 : -(count - 1 - currentItem) * h;
                // With justifying false, scrollStep calls justify once the fling stops.
                lastScrollY = 0;
                justifying = false;
                startScrolling();
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, minY, maxY);
                animationHandler.post(scrollStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int h = getItemHeight();
                // Tap distance from the centred row, rounded half away from zero to whole items:
                // with h 100, a tap 130px below gives (130+50)/100 = 1, while 40px gives 0, the
                // current item, and reports no click.
                int distance = (int) e.getY() - getHeight() / 2 - scrollingOffset;
                int items = (distance + (distance > 0 ? h / 2 : -h / 2)) / h;
                int index = currentItem + items;
                if (items != 0 && isValidItemIndex(index)) {
                    notifyClickingListeners(wrapIndex(index));
                }
                performClick();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A shorter adapter (e.g. a month with fewer days) keeps the current item on its last
        // item.
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            currentItem = Math.max(adapter.getItemsCount() - 1, 0);
        }
        // The partial offset is dropped and layout redone, since width is measured from the items;
        // changing listeners are not told of a clamp.
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An index out of range wraps on a cyclic wheel and is ignored otherwise.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrapIndex(index);
        }
        // An unchanged index returns before any notification and leaves any scroll offset as it
        // is.
        if (index == currentItem) {
            return;
        }
        if (animated) {
            int itemsToScroll = index - currentItem;
            if (cyclic) {
                // 循环滚轮走较短的一边
                int other = count - Math.abs(itemsToScroll);
                // E.g. 10 items, from 1 to 9: 8 forward against 2 back, so it scrolls -2 items and
                // doScroll wraps 1-2 to 9.
                if (other < Math.abs(itemsToScroll)) {
                    itemsToScroll = itemsToScroll < 0 ? other : -other;
                }
            }
            stopAnimation();
            lastScrollY = 0;
            justifying = true;
            startScrolling();
            // A higher index needs content to move up, hence the negative sign; subtracting
            // scrollingOffset cancels any leftover so it ends exactly on the item.
            scroller.startScroll(0, 0, 0, -itemsToScroll * getItemHeight() - scrollingOffset,
                    SCROLL_DURATION);
            animationHandler.post(scrollStep);
        } else {
            // Jumping clears any partial offset; doScroll relies on this and restores its own
            // remainder afterwards.
            scrollingOffset = 0;
            int old = currentItem;
            currentItem = index;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        invalidate();
    }

    /**
     * Text sizes in px of the current item and of the other items.
     */
    public void setTextSize(int currentSize, int itemSize) {
        currentPaint.setTextSize(currentSize);
        itemPaint.setTextSize(itemSize);
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private void notifyClickingListeners(int item) {
        for (OnWheelClickedListener listener : clickingListeners) {
            listener.onItemClicked(this, item);
        }
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    private boolean isValidItemIndex(int index) {
        // On a cyclic wheel any index is valid once the adapter has items.
        return adapter != null && adapter.getItemsCount() > 0
                && (cyclic || (index >= 0 && index < adapter.getItemsCount()));
    }

    private int wrapIndex(int index) {
        int count = adapter.getItemsCount();
        // Adds the count until non-negative, then takes the remainder, e.g. -1 gives 9 and 23
        // gives 3 with 10 items; callers check for an empty adapter first, as count is the
        // divisor.
        while (index < 0) {
            index += count;
        }
        return index % count;
    }

    /**
     * Item height: the view height shared by the visible items once laid out, before that one
     * taken from the text size.
     */
    private int getItemHeight() {
        // E.g. 500px high, no padding, 5 visible items gives 100px; before layout the height is 0,
        // so the size comes from the larger text size times 1.8, as in onMeasure.
        int h = (getHeight() - getPaddingTop() - getPaddingBottom()) / Math.max(visibleItems, 1);
        if (h > 0) {
            return h;
        }
        return (int) (Math.max(currentPaint.getTextSize(), itemPaint.getTextSize()) * 1.8f);
    }

    private void doScroll(int delta) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int h = getItemHeight();
        int itemsCount = adapter.getItemsCount();
        scrollingOffset += delta;
        // Division truncates toward zero, so the remainder keeps the offset's sign: h 100, item 5,
        // offset 250 gives count 2, pos 3, leaving offset 50.
        int count = scrollingOffset / h;
        int pos = currentItem - count;
        if (cyclic) {
            pos = wrapIndex(pos);
        } else if (pos < 0) {
            count = currentItem;
            pos = 0;
        } else if (pos >= itemsCount) {
            count = currentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        // setCurrentItem clears scrollingOffset, so it is saved first and the moved items are
        // subtracted afterwards.
        int offset = scrollingOffset;
        if (pos != currentItem) {
            setCurrentItem(pos, false);
        }
        scrollingOffset = offset - count * h;
        // E.g. dragging 350px down from item 1: count is cut to 1, pos 0, offset 250, then held at
        // 100.
        if (!cyclic) {
            // 两端最多拉出一项的距离
            if (currentItem == 0 && scrollingOffset > h) {
                scrollingOffset = h;
            } else if (currentItem == itemsCount - 1 && scrollingOffset < -h) {
                scrollingOffset = -h;
            }
        }
        invalidate();
    }

    /**
     * Scrolls the wheel so the item nearest the middle comes to rest there.
     */
    private void justify() {
        if (adapter == null || adapter.getItemsCount() == 0) {
            finishScrolling();
            return;
        }
        int h = getItemHeight();
        // Settling onto a neighbour needs one to exist; at a non-cyclic end the offset just
        // returns to zero.
        boolean canDown = cyclic || currentItem > 0;
        boolean canUp = cyclic || currentItem < adapter.getItemsCount() - 1;
        int delta;
        // Past half an item it completes the move, otherwise it goes back: with h 100, offset 70
        // gives 30 onto the previous item, 30 gives -30, and -70 gives -30 onto the next item.
        if (scrollingOffset > h / 2 && canDown) {
            delta = h - scrollingOffset;
        } else if (scrollingOffset < -h / 2 && canUp) {
            delta = -h - scrollingOffset;
        } else {
            delta = -scrollingOffset;
        }
        if (delta == 0) {
            finishScrolling();
            return;
        }
        lastScrollY = 0;
        justifying = true;
        startScrolling();
        // Half the normal duration; justifying makes its end finish scrolling rather than justify
        // again.
        scroller.startScroll(0, 0, 0, delta, SCROLL_DURATION / 2);
        animationHandler.post(scrollStep);
    }

    private void stopAnimation() {
        // Removes the pending frame and freezes the scroller where it is; scroll listeners are not
        // told of a finish here.
        animationHandler.removeCallbacks(scrollStep);
        scroller.forceFinished(true);
    }

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Advances the scroller to now; only the change since the last frame is applied,
            // because doScroll adds deltas.
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            if (!scroller.isFinished()) {
                animationHandler.postDelayed(this, FRAME_DELAY);
            } else if (justifying) {
                justifying = false;
                finishScrolling();
            } else {
                // 惯性滚动结束后对齐到最近的一项
                justify();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps scrolling parents from taking over vertical drags meant for the wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // Checked after the detector so a fling started by this lift already keeps the scroller
        // busy; that fling's end justifies instead.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Widest item at the current text size, plus one text size of space and the padding,
        // capped under AT_MOST.
        if (widthMode != MeasureSpec.EXACTLY) {
            float textWidth = 0;
            if (adapter != null) {
                for (int i = 0; i < adapter.getItemsCount(); i++) {
                    String text = adapter.getItem(i);
                    if (text != null) {
                        textWidth = Math.max(textWidth, currentPaint.measureText(text));
                    }
                }
            }
            int wanted = (int) textWidth + (int) currentPaint.getTextSize() + getPaddingLeft()
                    + getPaddingRight();
            width = widthMode == MeasureSpec.AT_MOST ? Math.min(wanted, width) : wanted;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            // E.g. 60px text gives 108px items, 540px for 5 visible items plus padding;
            // getItemHeight then divides back to 108 if the view gets that height.
            int wanted = (int) (Math.max(currentPaint.getTextSize(), itemPaint.getTextSize()) * 1.8f)
                    * visibleItems + getPaddingTop() + getPaddingBottom();
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int h = getItemHeight();
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // One extra row each side so rows scrolling in at the edges are drawn; 5 visible items
        // gives i from -3 to 3.
        int half = visibleItems / 2 + 1;

        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (!isValidItemIndex(index)) {
                continue;
            }
            String text = adapter.getItem(wrapIndex(index));
            if (text == null) {
                continue;
            }
            float y = centerY + i * h + scrollingOffset;
            float distance = Math.abs(y - centerY);
            // Only the row within half an item of the centre uses the current-item style; opacity
            // falls with distance, e.g. h 100, half 3, 150px off gives 0.5, alpha 127, never below
            // 0.2.
            TextPaint paint = distance < h / 2f ? currentPaint : itemPaint;
            // 离中心越远越淡
            paint.setAlpha((int) (255 * Math.max(0.2f, 1f - distance / (half * h))));
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(text, centerX, y - (fm.ascent + fm.descent) / 2, paint);
        }
        canvas.restore();
        currentPaint.setAlpha(255);
        itemPaint.setAlpha(255);

        // Drawn after the clip is restored, across the full width, half an item above and below
        // the centre.
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, linePaint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, linePaint);
    }
}
