/*
 * Handles swiping in dispatchTouchEvent before ListView sees the events: a down records the row,
 * its position and its menu; a sideways move past the slop turns into a swipe and cancels the
 * list's own handling; the release opens or closes the menu. Menus are built lazily per view type
 * by the creator and cached in a SparseArray that a new creator or adapter clears. At most one row
 * holds a menu, tracked by mMenuRow, mMenuPosition and mMenu; the row moves by translationX and
 * dispatchDraw paints the buttons in the gap it leaves. layoutChildren drops the menu once
 * recycling moves that row view elsewhere.
 */
package com.brasavel.widget.swipemenulistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows slide left to reveal menu buttons. The buttons of each view type come from
 * the SwipeMenuCreator; a view type whose menu has no buttons (e.g. -1) cannot be swiped. A row
 * swiped past half of its menu stays open; tapping a button calls the OnMenuItemClickListener,
 * and a false result closes the menu. Any other touch while a menu is open only closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, boolean isRightMenu, SwipeMenu menu, SwipeMenuItem item);
    }

    private static final int ANIMATION_DURATION = 200;

    /**
     * Gesture states: undecided, list scrolling, row swiping, pressing an open menu, and a gesture
     * swallowed until it ends.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_VERTICAL = 1;
    private static final int TOUCH_SWIPE = 2;
    private static final int TOUCH_MENU = 3;
    private static final int TOUCH_IGNORE = 4;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Keyed by view type; menus without buttons are cached too, so the creator runs once per type.
     */
    private SparseArray<SwipeMenu> mMenus = new SparseArray<SwipeMenu>();

    private int mTouchSlop;
    private int mTouchState = TOUCH_NONE;
    private float mDownX, mDownY;
    /**
     * Down fields are refreshed on each down while no menu is open.
     */
    private int mDownPosition;
    private View mDownRow;
    private SwipeMenu mDownMenu;

    /**
     * 正在显示菜单的行, kept until its closing animation has ended
     */
    private View mMenuRow;
    private int mMenuPosition;
    private SwipeMenu mMenu;
    /**
     * True from openMenu until closeMenu; mMenuRow may still be set while a closing animation
     * runs.
     */
    private boolean mMenuOpen;
    private ValueAnimator mAnimator;

    private Paint mTitlePaint;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Centered alignment makes drawText treat its x as the middle of the title.
        mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
        // Menus built by the previous creator are dropped.
        mMenus.clear();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Cached menus belong to the old adapter's view types, and an open row belongs to its
        // views.
        mMenus.clear();
        resetMenuRow();
        super.setAdapter(adapter);
    }

    /**
     * The menu for the row at a list position, built once per view type; null when the row has
     * no buttons.
     */
    private SwipeMenu getMenu(int position) {
        ListAdapter adapter = getAdapter();
        // Out-of-range positions, such as INVALID_POSITION, give no menu.
        if (mMenuCreator == null || adapter == null || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        int viewType = adapter.getItemViewType(position);
        SwipeMenu menu = mMenus.get(viewType);
        if (menu == null) {
            menu = new SwipeMenu(viewType);
            mMenuCreator.create(menu);
            mMenus.put(viewType, menu);
        }
        // The empty menu stays cached so the creator isn't called again for its type, but its rows
        // can't be swiped.
        return menu.getRightMenuItems().isEmpty() ? null : menu;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without a creator the list behaves as a plain ListView.
        if (mMenuCreator == null) {
            return super.dispatchTouchEvent(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                if (mAnimator != null && mAnimator.isRunning()) {
                    // Ending jumps a running slide to its final offset and runs its end listener,
                    // so the new gesture sees a settled row.
                    mAnimator.end();
                }
                if (mMenuOpen) {
                    // While a menu is open this class takes every gesture: a down on the buttons
                    // may become a click, and any other down closes the menu and is swallowed
                    // until release.
                    mTouchState = isInMenu(x, y) ? TOUCH_MENU : TOUCH_IGNORE;
                    if (mTouchState == TOUCH_IGNORE) {
                        closeMenu();
                    }
                    // Returning without calling super keeps the list from seeing this gesture at
                    // all.
                    return true;
                }
                mTouchState = TOUCH_NONE;
                mDownPosition = pointToPosition((int) x, (int) y);
                // pointToPosition gives a list position that counts headers; subtracting the first
                // visible position turns it into a child index.
                mDownRow = mDownPosition == INVALID_POSITION ? null
                        : getChildAt(mDownPosition - getFirstVisiblePosition());
                mDownMenu = mDownRow == null ? null : getMenu(mDownPosition);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves of a menu press or a swallowed gesture do nothing.
                if (mTouchState == TOUCH_MENU || mTouchState == TOUCH_IGNORE) {
                    return true;
                }
                float dx = x - mDownX;
                if (mTouchState == TOUCH_NONE) {
                    // Vertical movement is tested first, so a move past the slop on both axes
                    // counts as a scroll, and later moves go to the list.
                    if (Math.abs(y - mDownY) > mTouchSlop) {
                        mTouchState = TOUCH_VERTICAL;
                    } else if (mDownMenu != null && Math.abs(dx) > mTouchSlop) {
                        // The row, position and menu are frozen for the swipe, since the down
                        // fields change on the next down.
                        mTouchState = TOUCH_SWIPE;
                        mMenuRow = mDownRow;
                        mMenuPosition = mDownPosition;
                        mMenu = mDownMenu;
                        // The list itself stops tracking this gesture (no scroll, click or long
                        // click).
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (getParent() != null) {
                            // Keeps ancestors from stealing the sideways drag.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (mTouchState == TOUCH_SWIPE) {
                    // Clamped between minus the menu width and 0, e.g. with a 300 px menu a finger
                    // 400 px to the left gives -300 and any move right gives 0.
                    mMenuRow.setTranslationX(Math.max(-mMenu.getRightMenuWidth(), Math.min(0, dx)));
                    // Redraws the list so dispatchDraw paints the buttons now uncovered.
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset before branching so every path leaves the gesture state idle.
                int state = mTouchState;
                mTouchState = TOUCH_NONE;
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (state == TOUCH_IGNORE) {
                    return true;
                }
                if (state == TOUCH_MENU) {
                    SwipeMenuItem item = up ? getMenuItemAt(x, y) : null;
                    // A click needs the down and the up on the same button; a cancel gives null,
                    // so only a real release counts.
                    if (item != null && getMenuItemAt(mDownX, mDownY) == item) {
                        boolean keepOpen = mOnMenuItemClickListener != null
                                && mOnMenuItemClickListener.onMenuItemClick(
                                        mMenuPosition - getHeaderViewsCount(), true, mMenu, item);
                        if (!keepOpen) {
                            closeMenu();
                        }
                    }
                    return true;
                }
                if (state == TOUCH_SWIPE) {
                    // Opens when dragged past half the menu, e.g. 160 px of a 300 px menu; a
                    // cancel always closes.
                    if (up && -mMenuRow.getTranslationX() > mMenu.getRightMenuWidth() / 2f) {
                        openMenu();
                    } else {
                        closeMenu();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isInMenu(float x, float y) {
        // The menu area is the part of the row's height at or right of the row's shifted right
        // edge.
        return mMenuRow != null && y >= mMenuRow.getTop() && y < mMenuRow.getBottom()
                && x >= mMenuRow.getRight() + mMenuRow.getTranslationX();
    }

    private SwipeMenuItem getMenuItemAt(float x, float y) {
        if (!isInMenu(x, y)) {
            return null;
        }
        // Buttons run left to right from the shifted edge in list order, e.g. widths 150 and 150
        // from left 780 cover 780–930 and 930–1080.
        float left = mMenuRow.getRight() + mMenuRow.getTranslationX();
        for (SwipeMenuItem item : mMenu.getRightMenuItems()) {
            if (x >= left && x < left + item.getWidth()) {
                return item;
            }
            left += item.getWidth();
        }
        return null;
    }

    private void openMenu() {
        mMenuOpen = true;
        animateMenuRow(-mMenu.getRightMenuWidth());
    }

    private void closeMenu() {
        mMenuOpen = false;
        if (mMenuRow != null) {
            // With no row held, only the flag changes.
            animateMenuRow(0);
        }
    }

    private void animateMenuRow(float to) {
        // Captured so a later change of mMenuRow can't redirect this animation.
        final View row = mMenuRow;
        // Starts from the current translation, so a half-finished swipe continues without a jump.
        mAnimator = ValueAnimator.ofFloat(row.getTranslationX(), to);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                row.setTranslationX((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A closed menu lets go of its row.
                if (!mMenuOpen && mMenuRow == row) {
                    // The row check keeps an older animation from releasing a row that a newer
                    // swipe has taken.
                    resetMenuRow();
                }
            }
        });
        mAnimator.start();
    }

    private void resetMenuRow() {
        if (mMenuRow != null) {
            mMenuRow.setTranslationX(0);
        }
        mMenuRow = null;
        mMenu = null;
        mMenuOpen = false;
        // A reset during a swipe turns the rest of the gesture into swallowed moves, so they don't
        // reach the released row.
        if (mTouchState == TOUCH_SWIPE) {
            mTouchState = TOUCH_IGNORE;
        }
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // A row view reused for another position loses its menu.
        if (mMenuRow != null
                && getChildAt(mMenuPosition - getFirstVisiblePosition()) != mMenuRow) {
            // Cancelled first so the animation stops moving the old row view.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            resetMenuRow();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Buttons are painted after the children, into the gap the row's translation leaves at its
        // right.
        super.dispatchDraw(canvas);
        // Nothing is painted while no row is shifted left.
        if (mMenuRow == null || mMenu == null || mMenuRow.getTranslationX() >= 0) {
            return;
        }
        int top = mMenuRow.getTop();
        int bottom = mMenuRow.getBottom();
        int right = mMenuRow.getRight();
        float left = right + mMenuRow.getTranslationX();
        canvas.save();
        // Clipping to the uncovered strip makes the buttons appear to slide in with the row, e.g.
        // at -100 only the first 100 px of the first button show.
        canvas.clipRect(left, top, right, bottom);
        for (SwipeMenuItem item : mMenu.getRightMenuItems()) {
            int l = (int) left;
            int r = l + item.getWidth();
            Drawable background = item.getBackground();
            if (background != null) {
                background.setBounds(l, top, r, bottom);
                background.draw(canvas);
            }
            if (item.getTitle() != null) {
                // Sizes of 0 or less fall back to 15 sp, turned into px with the display metrics.
                int size = item.getTitleSize() > 0 ? item.getTitleSize() : 15;
                mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                        getResources().getDisplayMetrics()));
                mTitlePaint.setColor(item.getTitleColor());
                Paint.FontMetrics fm = mTitlePaint.getFontMetrics();
                // Ascent is negative, so subtracting half of ascent plus descent lowers the
                // baseline until the text's middle sits on the row's middle.
                canvas.drawText(item.getTitle(), (l + r) / 2f,
                        (top + bottom) / 2f - (fm.ascent + fm.descent) / 2, mTitlePaint);
            }
            // The next button starts where this one ends.
            left += item.getWidth();
        }
        canvas.restore();
    }
}
