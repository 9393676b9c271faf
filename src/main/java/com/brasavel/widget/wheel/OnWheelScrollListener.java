package com.brasavel.widget.wheel;

/**
 * Called when the wheel starts moving (drag, fling or animated setCurrentItem) and once it has
 * come to rest on an item.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
