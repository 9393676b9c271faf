package com.brasavel.widget.popupmenu;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/**
 * One entry of an option menu, taken from a menu resource item.
 */
public class OptionMenu {

    private int id;
    private CharSequence title;
    private Drawable icon;

    public OptionMenu(MenuItem item) {
        id = item.getItemId();
        title = item.getTitle();
        icon = item.getIcon();
    }

    /**
     * The item's android:id in the menu resource.
     */
    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
