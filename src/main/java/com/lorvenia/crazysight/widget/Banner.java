package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The tab bar at the foot of the main screen; it holds one BannerItem a tab.
 */
public class Banner extends LinearLayout {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
