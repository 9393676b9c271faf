/*
 * Inflates a menu resource into the given MenuBuilder, keeps its visible items as OptionMenu
 * entries and shows them in an OptionMenuView inside a PopupWindow with a white rounded background
 * and elevation. The listener passed to setOnMenuClickListener is wrapped, so a true result
 * dismisses the popup. Orientation and listener can be set before show, which anchors the popup
 * under a view.
 */
package com.brasavel.widget.popupmenu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup listing the visible items of a menu resource below an anchor view, right edges aligned.
 * A click handler returning true closes it; a touch outside closes it too.
 */
public class PopupMenuView extends PopupWindow {

    private OptionMenuView mOptionMenuView;

    public PopupMenuView(Context context, int menuRes, MenuBuilder menuBuilder) {
        super(context);
        // Inflating appends the resource's items to the builder that was passed in, and the loop
        // below reads every item the builder holds.
        new MenuInflater(context).inflate(menuRes, menuBuilder);
        List<OptionMenu> menus = new ArrayList<OptionMenu>();
        for (int i = 0; i < menuBuilder.size(); i++) {
            // Hidden items are skipped, so the positions the listener receives count only visible
            // items.
            if (menuBuilder.getItem(i).isVisible()) {
                menus.add(new OptionMenu(menuBuilder.getItem(i)));
            }
        }
        mOptionMenuView = new OptionMenuView(context);
        mOptionMenuView.setOptionMenus(menus);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        // A 4 dp radius in px, e.g. 8 px at density 2.0; the elevation below uses the same size.
        background.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);

        setContentView(mOptionMenuView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key events such as Back; outside-touchable lets a tap
        // outside close it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(background);
        setElevation(4 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * LinearLayout.HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        // Only the content view changes, and the LinearLayout lays its rows out again.
        mOptionMenuView.setOrientation(orientation);
    }

    public void setOnMenuClickListener(final OptionMenuView.OnOptionMenuClickListener listener) {
        mOptionMenuView.setOnOptionMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                // A null listener counts as unhandled, so the popup stays open.
                boolean handled = listener != null && listener.onOptionMenuClick(position, menu);
                if (handled) {
                    dismiss();
                }
                return handled;
            }
        });
    }

    public void show(View anchor) {
        // Gravity.END lines up the popup's end edge with the anchor's end edge, with zero offsets.
        showAsDropDown(anchor, 0, 0, Gravity.END);
    }
}
