/*
 * Draws a single bar in two modes. pullValue sets a fraction for a bar that widens out from the
 * centre. startLoading switches to a segment that sweeps across repeatedly until stopLoading
 * clears both the loading flag and the fraction.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorvenia.crazysight.R;

/**
 * The thin line above a pulled list: it grows with the pull, then runs back and forth while the
 * list reloads.
 */
public class MBSmoothProgressView extends View {

	private static final long SWEEP = 1200;

	private final Paint mPaint = new Paint();

	private float mFraction = 0;

	private boolean mLoading = false;

	private long mLoadStart;

	public MBSmoothProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(getResources().getColor(R.color.progress_view_color));
	}

	public void pullValue(float fraction) {
		// Clamped to 0..1, so -0.2 draws nothing and 1.4 draws the full width.
		mFraction = Math.max(0, Math.min(1, fraction));
		invalidate();
	}

	public void startLoading() {
		mLoading = true;
		mLoadStart = System.currentTimeMillis();
		invalidate();
	}

	public void stopLoading() {
		mLoading = false;
		mFraction = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		if (mLoading) {
			// Elapsed time modulo SWEEP gives a 0..1 phase. At 600 ms into a 1200 ms sweep on a
			// 300 px view, the segment spans 150 to 250.
			float phase = ((System.currentTimeMillis() - mLoadStart) % SWEEP) / (float) SWEEP;
			float left = phase * width;
			canvas.drawRect(left, 0, Math.min(width, left + width / 3f), getHeight(), mPaint);
			// Keeps scheduling a redraw about every 16 ms for as long as mLoading holds.
			postInvalidateDelayed(16);
		} else if (mFraction > 0) {
			float half = width * mFraction / 2;
			canvas.drawRect(width / 2f - half, 0, width / 2f + half, getHeight(), mPaint);
		}
	}
}
