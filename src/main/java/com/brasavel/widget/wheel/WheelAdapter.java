package com.brasavel.widget.wheel;

/**
 * 滚轮数据源
 */
public interface WheelAdapter {

    /**
     * Number of items on the wheel.
     */
    int getItemsCount();

    /**
     * Text of the item at index, or null when the index is out of range.
     */
    String getItem(int index);

    /**
     * Longest item text in characters, or -1 when unknown.
     */
    int getMaximumLength();
}
