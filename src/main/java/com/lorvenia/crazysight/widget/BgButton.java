package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that dims while it is disabled, as during a resend countdown.
 */
public class BgButton extends Button {

	public BgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Full alpha while enabled and half while disabled. Every enable change goes through super
		// first.
		setAlpha(enabled ? 1f : 0.5f);
	}
}
