/*
 * A TextView that always reports itself as focused, so TextView behaviour that depends on focus,
 * such as marquee scrolling, keeps running when the view has no real focus.
 */
package com.brasavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewAlwaysRun extends TextView {
    public TextViewAlwaysRun(Context context) {
        super(context);
    }

    public TextViewAlwaysRun(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public TextViewAlwaysRun(Context context, AttributeSet attr) {
        super(context, attr);
    }


    /**
     * Returns true whatever the real focus state is.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
