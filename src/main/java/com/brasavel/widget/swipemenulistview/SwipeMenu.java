package com.brasavel.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons revealed when a row of one view type is swiped to the left.
 */
public class SwipeMenu {

    private int mViewType;
    private List<SwipeMenuItem> mRightItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(int viewType) {
        mViewType = viewType;
    }

    /**
     * The adapter's getItemViewType for the rows this menu belongs to.
     */
    public int getViewType() {
        return mViewType;
    }

    public void addRightMenuItem(SwipeMenuItem item) {
        mRightItems.add(item);
    }

    public List<SwipeMenuItem> getRightMenuItems() {
        return mRightItems;
    }

    /**
     * Total width in px of the right menu.
     */
    int getRightMenuWidth() {
        int width = 0;
        for (SwipeMenuItem item : mRightItems) {
            width += item.getWidth();
        }
        return width;
    }
}
