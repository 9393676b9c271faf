/*
 * A GridView that, while hasScrollBar is true, measures its height against a very large AT_MOST
 * limit instead of the parent's limit, so it sizes itself to hold every row.
 */
package com.brasavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class MeasureGridView extends GridView {
	
	public MeasureGridView(Context context) {
		this(context, null);
	}

	public MeasureGridView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public MeasureGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean hasScrollBar = true;
	  
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (hasScrollBar) {
			// 设置大一些的数值以支持内容的滑动
			int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
