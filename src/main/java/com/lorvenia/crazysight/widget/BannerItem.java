package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lorvenia.crazysight.R;

/**
 * One tab of the tab bar: its icon and label show the active look while it is enabled. The layout's
 * active attribute marks the tab that starts active.
 */
public class BannerItem extends LinearLayout {

	public BannerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The active attribute is read once, at inflation. A tab without it starts inactive.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerItem);
		enable(a.getBoolean(R.styleable.BannerItem_active, false));
		// The TypedArray is returned to its pool here and must not be read after this.
		a.recycle();
	}

	public void enable(boolean active) {
		// Selection reaches the icon and label, whose selectors draw the active look.
		setSelected(active);
	}
}
