/*
 * A custom view that draws a horizontal bar split into a reached part, a percentage label and an
 * unreached part. Styling comes from XML attributes, with density-scaled defaults. setProgress
 * changes the value only within 0..mMax, and onDraw lays the three pieces out along the padded
 * width each time it runs.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorvenia.crazysight.R;

/**
 * A progress bar with its percentage written where the reached part ends, used while a picture
 * loads.
 */
public class NumberProgressBar extends View {

	private int mMax;

	private int mProgress;

	private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mReachedHeight;

	private float mUnreachedHeight;

	private float mTextOffset;

	private boolean mTextVisible;

	public NumberProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.numberProgressBarStyle);
	}

	public NumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberProgressBar, defStyle, 0);
		mMax = a.getInt(R.styleable.NumberProgressBar_max, 100);
		mProgress = a.getInt(R.styleable.NumberProgressBar_progress, 0);
		mReachedPaint.setColor(a.getColor(R.styleable.NumberProgressBar_progress_reached_color, 0xFF3498DB));
		mUnreachedPaint.setColor(a.getColor(R.styleable.NumberProgressBar_progress_unreached_color, 0xFFCCCCCC));
		mTextPaint.setColor(a.getColor(R.styleable.NumberProgressBar_progress_text_color, 0xFF3498DB));
		mTextPaint.setTextSize(a.getDimension(R.styleable.NumberProgressBar_progress_text_size, 10 * density));
		mReachedHeight = a.getDimension(R.styleable.NumberProgressBar_progress_reached_bar_height, 1.5f * density);
		mUnreachedHeight = a.getDimension(R.styleable.NumberProgressBar_progress_unreached_bar_height, 1f * density);
		mTextOffset = a.getDimension(R.styleable.NumberProgressBar_progress_text_offset, 3 * density);
		// An attribute value of 0 shows the label. Any other value hides it, and the two bars then
		// meet exactly at the progress point.
		mTextVisible = a.getInt(R.styleable.NumberProgressBar_progress_text_visibility, 0) == 0;
		a.recycle();
	}

	public void setProgress(int progress) {
		// Values outside 0..mMax are ignored and the old progress is kept.
		if (progress >= 0 && progress <= mMax) {
			mProgress = progress;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height fits the larger of 1.5 times the text size and the thicker bar, plus vertical
		// padding. The width takes whatever the measure spec allows.
		int height = (int) Math.max(mTextPaint.getTextSize() * 1.5f, Math.max(mReachedHeight, mUnreachedHeight));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;
		// With left 0, right 200 and progress 30 of 100, the reached part ends at 60.
		float reachedEnd = left + (right - left) * mProgress / mMax;
		// Integer arithmetic truncates the percentage, so 2 of 3 shows 66%.
		String text = mProgress * 100 / mMax + "%";
		float textWidth = mTextVisible ? mTextPaint.measureText(text) : 0;
		// The label starts at the progress point but is pushed left so that it never runs past the
		// right edge.
		float textStart = Math.min(reachedEnd, right - textWidth);
		// When the label is shown, the reached bar stops one offset before it, so near 0% barEnd
		// can fall at or below left and no reached bar is drawn.
		float barEnd = mTextVisible ? textStart - mTextOffset : reachedEnd;
		if (barEnd > left) {
			canvas.drawRect(left, centerY - mReachedHeight / 2, barEnd, centerY + mReachedHeight / 2, mReachedPaint);
		}
		// The unreached bar starts one offset after the label. At 100% the label sits at the right
		// edge, so this start lies beyond right and nothing is drawn.
		float unreachedStart = mTextVisible ? textStart + textWidth + mTextOffset : reachedEnd;
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, centerY - mUnreachedHeight / 2, right, centerY + mUnreachedHeight / 2, mUnreachedPaint);
		}
		if (mTextVisible) {
			// Shifting the baseline by half of ascent plus descent centres the glyphs vertically
			// on centerY.
			canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
		}
	}
}
