// Stand-in for the app's fork of Square's TimesSquare calendar, which can't be had (no served
// release has init(Date, Date, Collection<Integer>)). A scrolling list of month grids, built in
// code, for the months from minDate's through the one before maxDate (exclusive). A day can be
// picked when it lies in [minDate, maxDate) and is not closed (keys from CloseRule.build()); a tap
// on it selects it and calls onDateSelected with that day at 00:00. Taps on other days do nothing.
// Each day cell carries its Date (00:00) as tag.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A month-list picker that allows only one selected day, and its listener has only onDateSelected.
 * Square's released TimesSquare also tells the listener when a day is unselected, and it reports
 * taps on days that can't be picked to a separate listener. This view ignores those taps.
 */
public class CalendarPickerView extends ListView {

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    /**
     * Weekday names and the title's year-month form are fixed Chinese text whatever the locale,
     * while Square's TimesSquare formats both with the view's Locale.
     */
    private static final String WEEKDAYS = "日一二三四五六"; // Sunday first, as Calendar.DAY_OF_WEEK

    private final List<Calendar> mMonths = new ArrayList<Calendar>();
    private final MonthAdapter mAdapter = new MonthAdapter();
    private Calendar mMin;
    private Calendar mMax;
    private Set<Integer> mClosed = new HashSet<Integer>();
    private int mSelected;
    private OnDateSelectedListener mListener;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setAdapter(mAdapter);
    }

    /** maxDate is exclusive; closed holds CloseRule keys of days that can't be picked (may be null). */
    public void init(Date minDate, Date maxDate, Collection<Integer> closed) {
        if (minDate == null || maxDate == null) throw new IllegalArgumentException("minDate and maxDate must be set");
        mMin = CloseRule.midnight(minDate);
        mMax = CloseRule.midnight(maxDate);
        // Square's released init throws when minDate is after maxDate. Here no such check is made:
        // the loop below then adds no months and the list stays empty.
        mClosed = closed == null ? new HashSet<Integer>() : new HashSet<Integer>(closed);
        mSelected = 0;
        mMonths.clear();
        Calendar last = (Calendar) mMax.clone();
        last.add(Calendar.DATE, -1);
        Calendar month = (Calendar) mMin.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (!month.after(last)) {
            mMonths.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        mAdapter.notifyDataSetChanged();
        setSelection(0);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    private boolean isSelectable(Calendar day) {
        return mMin != null && !day.before(mMin) && day.before(mMax) && !mClosed.contains(CloseRule.key(day));
    }

    private void onCellClicked(View cell) {
        Date date = (Date) cell.getTag();
        if (date == null) return;
        Calendar day = CloseRule.midnight(date);
        if (!isSelectable(day)) return;
        mSelected = CloseRule.key(day);
        mAdapter.notifyDataSetChanged();
        if (mListener != null) mListener.onDateSelected(day.getTime());
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() { return mMonths.size(); }

        @Override
        public Object getItem(int position) { return mMonths.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public boolean areAllItemsEnabled() { return false; }

        @Override
        public boolean isEnabled(int position) { return false; } // the day cells take the taps

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonthView view = convertView instanceof MonthView ? (MonthView) convertView : new MonthView(getContext());
            view.bind(mMonths.get(position));
            return view;
        }
    }

    private class MonthView extends LinearLayout {
        private final TextView mTitle;
        private final LinearLayout[] mWeeks = new LinearLayout[6];
        private final TextView[] mCells = new TextView[42];
        private final int mFirstDay = Calendar.getInstance().getFirstDayOfWeek();

        MonthView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(dp(8), dp(8), dp(8), dp(8));
            mTitle = new TextView(context);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setTextSize(18);
            mTitle.setTextColor(Color.BLACK);
            mTitle.setPadding(0, dp(6), 0, dp(6));
            addView(mTitle);
            LinearLayout names = row(context);
            for (int i = 0; i < 7; i++) {
                TextView name = cell(context, dp(28));
                name.setText(String.valueOf(WEEKDAYS.charAt((mFirstDay - 1 + i) % 7)));
                name.setTextColor(Color.GRAY);
                names.addView(name);
            }
            OnClickListener click = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCellClicked(v);
                }
            };
            for (int w = 0; w < 6; w++) {
                mWeeks[w] = row(context);
                for (int d = 0; d < 7; d++) {
                    TextView c = cell(context, dp(44));
                    c.setOnClickListener(click);
                    mCells[w * 7 + d] = c;
                    mWeeks[w].addView(c);
                }
            }
        }

        private LinearLayout row(Context context) {
            LinearLayout row = new LinearLayout(context);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return row;
        }

        private TextView cell(Context context, int height) {
            TextView c = new TextView(context);
            c.setGravity(Gravity.CENTER);
            c.setLayoutParams(new LayoutParams(0, height, 1));
            return c;
        }

        void bind(Calendar month) {
            mTitle.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
            int today = CloseRule.key(Calendar.getInstance());
            Calendar day = (Calendar) month.clone();
            day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - mFirstDay + 7) % 7));
            for (int i = 0; i < 42; i++, day.add(Calendar.DATE, 1)) {
                TextView c = mCells[i];
                boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
                if (i % 7 == 0) mWeeks[i / 7].setVisibility(inMonth || i < 7 ? VISIBLE : GONE);
                int key = CloseRule.key(day);
                boolean selectable = inMonth && isSelectable(day);
                c.setText(inMonth ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "");
                c.setTag(inMonth ? day.getTime() : null);
                c.setEnabled(selectable);
                c.setTextColor(selectable ? (key == mSelected ? Color.WHITE : Color.rgb(51, 51, 51)) : Color.rgb(204, 204, 204));
                c.setBackgroundColor(selectable && key == mSelected ? Color.rgb(51, 153, 255) : Color.TRANSPARENT);
                c.setTypeface(key == today && inMonth ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }
}
