package com.brasavel.widget.swipemenulistview;

/**
 * Fills the menu of one view type; called once per view type of the list's adapter.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
