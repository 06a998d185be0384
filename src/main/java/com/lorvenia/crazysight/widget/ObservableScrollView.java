package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view that tells its listener when it has been scrolled to the bottom, unless a load
 * started with startLoad is still running. The scroll-view twin of ObservableListView.
 */
public class ObservableScrollView extends ScrollView {
	private boolean isLoading = false;
	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * While a load runs no end event fires, so callers must call completeLoad to get more events.
	 */
	public void startLoad() {
		isLoading = true;
	}

	public void completeLoad() {
		isLoading = false;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		// No listener, a running load or no child means nothing is reported.
		if (scrollViewListener == null || isLoading || getChildCount() == 0)
			return;
		// For example, with the child's bottom at 1000, no padding and a height of 400, the event
		// fires from y = 600 onward.
		View child = getChildAt(getChildCount() - 1);
		// The bottom is reached when the visible area ends at (or past) the end of the content.
		if (child.getBottom() + getPaddingBottom() - (getHeight() + y) <= 0)
			scrollViewListener.onScrollEnded(this, x, y, oldX, oldY);
	}

	/**
	 * ScrollView监听
	 */
	public interface ScrollViewListener {
		void onScrollEnded(ObservableScrollView s, int x, int y, int oldX, int oldY);
	}
}
