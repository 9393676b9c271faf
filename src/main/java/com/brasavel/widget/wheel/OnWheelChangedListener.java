package com.brasavel.widget.wheel;

/**
 * Called each time the wheel's current item changes, also while it is still scrolling.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
