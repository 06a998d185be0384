// Stand-in for the app's IndexableListView library, which can't be had (an app-specific library
// project). A ListView that, with setFastScrollEnabled(true), draws its adapter's sections
// (SectionIndexer) as an index bar down the right edge instead of the platform fast scroller;
// touching or dragging on the bar jumps to that section.
package com.drabenix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/**
 * Draws the adapter's sections as an index bar on top of the list once its children are drawn, and
 * takes over touches that start in the rightmost 24 dp. setFastScrollEnabled does not call super,
 * so the platform fast scroller is never turned on or off by it, and isFastScrollEnabled() still
 * reports the platform's own state rather than whether this bar is shown.
 */
public class IndexableListView extends ListView {

    private boolean mIndexBar;
    private boolean mIndexing;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIndexBar = enabled;
        invalidate();
    }

    private SectionIndexer indexer() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof WrapperListAdapter) adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] sections() {
        SectionIndexer indexer = mIndexBar ? indexer() : null;
        Object[] sections = indexer == null ? null : indexer.getSections();
        return sections == null || sections.length == 0 ? null : sections;
    }

    private float barWidth() {
        return 24 * getResources().getDisplayMetrics().density;
    }

    private float step(int count) {
        return (float) getHeight() / count;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = sections();
        if (sections == null) return;
        float left = getWidth() - barWidth();
        float step = step(sections.length);
        if (mIndexing) {
            mPaint.setColor(Color.argb(64, 0, 0, 0));
            canvas.drawRect(left, 0, getWidth(), getHeight(), mPaint);
        }
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(Math.min(12 * getResources().getDisplayMetrics().scaledDensity, step * 0.8f));
        for (int i = 0; i < sections.length; i++) {
            float baseline = step * i + (step - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(String.valueOf(sections[i]), left + barWidth() / 2, baseline, mPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && sections() != null && ev.getX() >= getWidth() - barWidth()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Object[] sections = sections();
        if (sections != null && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= getWidth() - barWidth()) {
            mIndexing = true;
        }
        if (!mIndexing) return super.onTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            if (sections != null) {
                int section = Math.max(0, Math.min(sections.length - 1, (int) (ev.getY() / step(sections.length))));
                setSelection(getHeaderViewsCount() + indexer().getPositionForSection(section));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIndexing = false;
            break;
        }
        invalidate();
        return true;
    }
}
