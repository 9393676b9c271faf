/*
 * Builds one TextView row per OptionMenu, in list order, inside this LinearLayout, and passes a
 * tap on any row to a single listener with the row's index and entry. setOptionMenus rebuilds all
 * rows each time it is called. The listener is read when a row is tapped, so it can be set before
 * or after the entries.
 */
package com.brasavel.widget.popupmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row or column of option menu entries, each an icon and a title.
 */
public class OptionMenuView extends LinearLayout {

    public interface OnOptionMenuClickListener {
        /**
         * Returns true when the click is handled and the menu can close.
         */
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    /**
     * A null listener makes every tap do nothing.
     */
    private OnOptionMenuClickListener mListener;

    public OptionMenuView(Context context) {
        this(context, null);
    }

    public OptionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows from an earlier call are removed first; an empty list leaves the view with no children.
     */
    public void setOptionMenus(List<OptionMenu> menus) {
        removeAllViews();
        // Padding is given in dp and turned into px with the screen density, e.g. at density 2.0
        // this gives 32 px horizontal and 20 px vertical.
        float density = getResources().getDisplayMetrics().density;
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);
        for (int i = 0; i < menus.size(); i++) {
            // Copied into finals so that each row's click handler keeps its own index and entry.
            final int position = i;
            final OptionMenu menu = menus.get(i);
            TextView item = new TextView(getContext());
            item.setText(menu.getTitle());
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            item.setTextColor(0xFF333333);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padH, padV, padH, padV);
            // The icon, if present, is drawn left of the title at its intrinsic size; a null icon
            // leaves plain text.
            item.setCompoundDrawablesWithIntrinsicBounds(menu.getIcon(), null, null, null);
            item.setCompoundDrawablePadding(padV);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The listener's result is dropped here; the wrapper that PopupMenuView
                        // installs acts on it inside this call.
                        mListener.onOptionMenuClick(position, menu);
                    }
                }
            });
            // MATCH_PARENT width makes each row span a vertical menu's full width, so the whole
            // row is tappable.
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
        mListener = listener;
    }
}
