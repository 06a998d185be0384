/*
 * Extends ListView with pull-to-refresh: a header hidden by negative top padding is revealed by
 * dragging down at the top of the list, and a footer hidden by negative bottom padding is revealed
 * by dragging up at the bottom. The view registers itself as its own touch and scroll listener.
 * onTouch feeds events to a GestureDetector, whose onScroll callback changes upPadding or
 * downPadding. The AbsListView onScroll callback sets the first-item and last-item flags that
 * decide which edge is active. On release, resetLayout posts a BackRunnable on the shared Handler
 * that animates the padding back step by step, and the up listener learns whether the pull passed
 * the refresh threshold.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class MBAbsListView extends ListView implements AbsListView.OnScrollListener, View.OnTouchListener, GestureDetector.OnGestureListener{
	/**
	 * 滚动控制变量
	 */

	public static final int PULL_NO_ACTION = 0;
	/**
	 * Values for setUpMode and setDownMode. Any unknown value falls back to PULL_NO_ACTION, and
	 * for the header PULL_AUTO is also stored as PULL_NO_ACTION.
	 */
	public static final int PULL_SMOOTH = 1;
	public static final int PULL_AUTO = 2;

	private  int headerHeight,footerHeight;

	/**
	 * ITEM_FLAG_FIRST and ITEM_FLAG_LAST record whether the list is at its top or bottom.
	 * ITEM_FLAG_RETURN makes onTouch consume events during a drag. ITEM_FLAG_TOUCH and
	 * ITEM_FLAG_TOUCH_ALL block gesture handling while a BackRunnable animation runs.
	 */
	private boolean ITEM_FLAG_LAST = false, ITEM_FLAG_FIRST = true, ITEM_FLAG_RETURN = false, ITEM_FLAG_TOUCH = true, ITEM_FLAG_TOUCH_ALL = true;

	private OnUpRefreshListener mUpRefreshListener;
	private OnDownRefreshListener mDownRefreshListener;

	private OnScrollListener mScrollListener = null;
	private OnTouchListener mOnTouchListener = null;

	private GestureDetector mGestureDetector;
	private Handler handler = new Handler();
	private BackRunnable mRunnable = null;

	private View headerView,footerView;
	private float touchBuffer = 2.8f, upNormalTouchBuffer = 2.8f, downNormalTouchBuffer = 2.8f, maxTouchBuffer = 12.0f;
	/**
	 * With a 100 px header, minPull 0.4 puts the refresh threshold at a top padding of 40, which
	 * is 140 px of pull from the hidden position of -100.
	 */
	private float upPadding, downPadding, minPull = 0.4f;
	private int upMode, downMode;


	public MBAbsListView(Context context) {
		this(context, null);

	}

	public MBAbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public MBAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init(){
		mGestureDetector = new GestureDetector(this.getContext(), this);
		super.setOnTouchListener(this);
		super.setOnScrollListener(this);

	}
	public void setOnUpRefreshListener(OnUpRefreshListener listener) {
		mUpRefreshListener = listener;
	}

	public void setOnDownRefreshListener(OnDownRefreshListener listener) {
		mDownRefreshListener = listener;
	}

	public void addHeaderView(View view, int mode) {
		super.addHeaderView(view);
		headerView = view;
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		// Floors the height at 50 px, so the hidden offset and the refresh threshold never shrink
		// to zero for a tiny header.
		headerHeight = headerHeight >= 50 ? headerHeight : 50;
		setUpMode(mode);
	}

	public int getDownMode() {
		return downMode;
	}

	public void setUpMode(int mode) {
		if (headerView == null)
			return;
		switch (mode) {
			case PULL_SMOOTH:
				upMode = PULL_SMOOTH;
				// upPadding mirrors the view padding, because onScroll works from this float field
				// rather than reading the view.
				headerView.setPadding(0, -headerHeight, 0, 0);
				upPadding = -headerHeight;
				break;
			case PULL_AUTO:
			case PULL_NO_ACTION:
			default:
				upMode = PULL_NO_ACTION;
				headerView.setPadding(0, -headerHeight, 0, 0);
				upPadding = -headerHeight;
		}
	}

	public void addFooterView(View view, int mode) {
		super.addFooterView(view);
		footerView = view;
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		setDownMode(mode);
	}

	public void setDownMode(int mode) {
		if (footerView == null)
			return;
		switch (mode) {
			case PULL_SMOOTH:
				downMode = PULL_SMOOTH;
				footerView.setPadding(0, 0, 0, -footerHeight);
				downPadding = -footerHeight;
				break;
			case PULL_AUTO:
				// An auto footer stays fully visible, onScroll skips it, and loading starts from
				// onScrollStateChanged instead.
				downMode = PULL_AUTO;
				footerView.setPadding(0, 0, 0, 0);
				downPadding = 0;
				break;
			case PULL_NO_ACTION:
			default:
				downMode = PULL_NO_ACTION;
				footerView.setPadding(0, 0, 0, -footerHeight);
				downPadding = -footerHeight;
		}
	}

	@Override
	public boolean removeFooterView(View view) {
		// Every footer branch checks footerView for null, so clearing it turns off footer pulling
		// and resetting.
		footerView = null;
		return super.removeFooterView(view);
	}

	@Override
	public boolean removeHeaderView(View view) {
		headerView = null;
		return super.removeHeaderView(view);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores the caller's listener without replacing this view as the list's scroll listener;
		// both scroll callbacks forward to it.
		mScrollListener = l;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// dispatchTouchEvent passes each event to this stored listener before normal dispatch.
		mOnTouchListener = l;
	}

	/**
	 * Measures a view that has not been laid out yet, so its height is known before it is hidden
	 * by padding. Height is exact only when the layout params give a positive pixel height;
	 * otherwise it is unconstrained.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * distanceY is positive when the finger moves up. Jumps over 300 px are ignored. A downward
	 * pull at the top is divided by touchBuffer, so it meets resistance. A push back up is
	 * multiplied and then divided, so the header retracts at finger speed. Example: header 100,
	 * touchBuffer 2.8: a 28 px pull moves upPadding from -100 to -90.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {

		if (Math.abs(distanceY) > 300)
			return true;
		if (ITEM_FLAG_FIRST && distanceY > 0 || ITEM_FLAG_LAST && distanceY < 0) {
			distanceY = distanceY * touchBuffer;
		}

		// Runs while the header is partly shown, or when it is fully hidden and the finger moves
		// down to start a pull.
		if (ITEM_FLAG_FIRST && headerView != null
				&& (upPadding > -headerHeight || upPadding == -headerHeight
				&& distanceY < 0)) {
			upPadding = upPadding - distanceY / touchBuffer;

			if (upPadding < -headerHeight) {
				upPadding = -headerHeight;
			}

			this.headerView.setPadding(0, (int) upPadding, 0, 0);

			// Below the threshold, onMoveBefore gets a ratio from 0 (hidden) up to 1. Past it,
			// onMoveAfter gets 2 minus that ratio, falling from 1. Example: header 100, upPadding
			// 110 gives 210/140 = 1.5, so 0.5 is passed.
			if (mUpRefreshListener != null
					&& upPadding < headerHeight * minPull) {
				mUpRefreshListener.onMoveBefore((upPadding + headerHeight)
						/ (headerHeight * minPull + headerHeight));
			} else if (mUpRefreshListener != null) {
				mUpRefreshListener.onMoveAfter((upPadding + headerHeight)
						/ (headerHeight * minPull + headerHeight) * (-1) + 2);
			}
			// Above 1.8 times headerHeight, the divisor jumps to 12, so further pulling barely
			// moves the header.
			touchBuffer = upPadding < headerHeight + 2 * minPull * headerHeight ? upNormalTouchBuffer
					: maxTouchBuffer;
			// After the finger moves back up while the header shows, onTouch consumes the rest of
			// the gesture, so the list does not scroll as the header retracts.
			if (distanceY > 0) {
				ITEM_FLAG_RETURN = true;
			}

		} else if (ITEM_FLAG_LAST && footerView != null
				&& downMode != PULL_AUTO
				&& (downPadding > -footerHeight || downPadding == -footerHeight
				&& distanceY > 0)) {
			// The footer grows as the finger moves up and is clamped at fully hidden.
			downPadding = downPadding + distanceY / touchBuffer;

			if (downPadding < -footerHeight) {
				downPadding = -footerHeight;
			}

			footerView.setPadding(0, 0, 0, (int) downPadding);
			touchBuffer = downPadding < footerHeight ? downNormalTouchBuffer
					: maxTouchBuffer;
			if (distanceY < 0) {
				ITEM_FLAG_RETURN = true;
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a down, gesture handling is re-enabled unless an animation has cleared
		// ITEM_FLAG_TOUCH_ALL.
		if(ITEM_FLAG_TOUCH_ALL){
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				ITEM_FLAG_TOUCH = true;
				mGestureDetector.onTouchEvent(ev);
			}
		}
		// Clears the consume flag at the start and end of each gesture.
		if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP){
			ITEM_FLAG_RETURN = false;
		}
		if(mOnTouchListener != null){
			mOnTouchListener.onTouch(this, ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * resetLayout only posts the animation, so upPadding still holds the release position when it
	 * is compared with the threshold. Both callbacks are posted 20 ms later. When no drag is being
	 * consumed, the event goes to the list's own scrolling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (ITEM_FLAG_TOUCH) {
			mGestureDetector.onTouchEvent(ev);

			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				if (ITEM_FLAG_FIRST && headerView != null) {
					resetLayout();
					if (mUpRefreshListener != null && upMode == PULL_SMOOTH) {
						if (upPadding >= minPull * headerHeight) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mUpRefreshListener.onRefresh();
								}
							}, 20);
						} else {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mUpRefreshListener.onUnRefresh();
								}
							}, 20);
						}
					}
				} else if (ITEM_FLAG_LAST && footerView != null) {
					resetLayout();
				}
			}
		}
		return ITEM_FLAG_RETURN?true:super.onTouchEvent(ev);
	}

	/**
	 * Cancels any running return animation and starts one from the current padding. The header
	 * goes back to -headerHeight. The footer goes to 0 in PULL_AUTO and to -footerHeight
	 * otherwise.
	 */
	public void resetLayout(){
		if(ITEM_FLAG_FIRST && headerView != null){
			if(mRunnable != null){
				handler.removeCallbacks(mRunnable);
			}
			if(upMode == PULL_SMOOTH || upMode == PULL_NO_ACTION){
				mRunnable = new BackRunnable(true, headerView.getPaddingTop(), -headerHeight);
			}
			handler.post(mRunnable);
		}else if(ITEM_FLAG_LAST && footerView != null){
			if(mRunnable!= null){
				handler.removeCallbacks(mRunnable);
			}
			if(downMode == PULL_AUTO){
				mRunnable = new BackRunnable(false, footerView.getPaddingBottom(), 0);
			}else{
				mRunnable = new BackRunnable(false, footerView.getPaddingBottom(), -footerHeight);
			}
			handler.post(mRunnable);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Auto loading: when scrolling stops with the last item visible, the down listener
		// receives the footer view.
		if (scrollState == SCROLL_STATE_IDLE && ITEM_FLAG_LAST && footerView != null && downMode == PULL_AUTO && mDownRefreshListener != null) {
			mDownRefreshListener.onRefresh(footerView);
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		ITEM_FLAG_FIRST = firstVisibleItem == 0;
		// Forced to false whenever the first item is visible, so a list that fits on screen only
		// gets header behavior.
		ITEM_FLAG_LAST = ITEM_FLAG_FIRST ? false
				: (firstVisibleItem + visibleItemCount == totalItemCount ? true
				: false);
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	/**
	 * Header callbacks: pull progress from onScroll and the release outcome from onTouch.
	 */
	public static interface OnUpRefreshListener {
		public abstract void onRefresh();
		public abstract void onUnRefresh();
		public abstract void onMoveBefore(float move);
		public abstract void onMoveAfter(float move);
	}
	public static interface OnDownRefreshListener{
		public abstract void onRefresh(View view);
	}
	/**
	 * Moves the padding from fromY toward toY by re-posting itself. Each step subtracts dy, which
	 * starts at 10 and grows by addY, so the motion speeds up. Example: going from 40 to -100 with
	 * addY 5 gives 30, 15, -5, -30, -60, -95, then -100 after clamping.
	 */
	private class BackRunnable implements Runnable{
		private boolean isUp;
		private float dy = 10;
		private int addY = 5;
		private int fromY,toY;

		/**
		 * Unless the edge's mode is PULL_NO_ACTION, gestures are blocked during the animation. run
		 * restores ITEM_FLAG_TOUCH_ALL on its last step, and the next down restores
		 * ITEM_FLAG_TOUCH.
		 */
		public BackRunnable(boolean isUp, float fromY, float toY){
			if(isUp){
				ITEM_FLAG_TOUCH = upMode == PULL_NO_ACTION;
				ITEM_FLAG_TOUCH_ALL = upMode == PULL_NO_ACTION;
			}else{
				ITEM_FLAG_TOUCH = downMode == PULL_NO_ACTION;
				ITEM_FLAG_TOUCH_ALL = downMode == PULL_NO_ACTION;
			}
			this.isUp = isUp;
			this.fromY = (int) fromY;
			this.toY = (int) toY;
			// addY is one fiftieth of the distance, with a minimum of 5.
			addY = (this.fromY - this.toY)/50;
			addY = addY > 5 ? addY : 5;
		}
		@Override
		public void run() {
			fromY = (int) (fromY - dy);
			dy += addY;
			if(fromY < toY){
				fromY = toY;
			}
			if(isUp){
				headerView.setPadding(0, fromY, 0, 0);
				upPadding = fromY;
			}else{
				footerView.setPadding(0, 0, 0, fromY);
				downPadding = fromY;
			}
			if(fromY != toY){
				handler.post(this);
			}else{
				ITEM_FLAG_TOUCH_ALL = true;
			}
		}
	}

}
