// Stand-in for the app's fork of Square's TimesSquare calendar, which can't be had (no served
// release has CloseRule). Works out which days of [midnight(begin), midnight(end)) are closed for
// booking: days outside the open days of the month or the open weekdays, the disabled dates,
// and the days before the preorder limit. Days are keys yyyy*10000 + month*100 + day
// (20150314), as CalendarPickerView expects. The with* methods change this rule and return it.
package com.squareup.timessquare;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class CloseRule {

    private final Date mBegin;
    private final Date mEnd;
    private int[] mOpenDays;
    private int[] mOpenWeekdays;
    /** (Calendar month, day of month) of each disabled date */
    private final List<int[]> mDisabled = new ArrayList<int[]>();
    private boolean mPreorder;
    private int mAdvanceDay;
    private Date mCutoff;

    private CloseRule(Date begin, Date end) {
        mBegin = begin;
        mEnd = end;
    }

    /** end is exclusive: its own day is not in the range */
    public static CloseRule init(Date begin, Date end) {
        return new CloseRule(begin, end);
    }

    /** Days of the month (1..31) that are open; null or empty: no restriction. */
    public CloseRule withOpenDaysOfMonth(int[] days) {
        mOpenDays = days;
        return this;
    }

    /** Open weekdays in Calendar.DAY_OF_WEEK numbering (Sunday = 1); null or empty: no restriction. */
    public CloseRule withOpenWeekdays(int[] weekdays) {
        mOpenWeekdays = weekdays;
        return this;
    }

    /** Closes these days. Only month and day count, so a date stamped with the wrong year still matches. */
    public CloseRule withDisableDates(List<Date> dates) {
        if (dates != null) {
            for (Date d : dates) {
                if (d == null) continue;
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                mDisabled.add(new int[] {c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)});
            }
        }
        return this;
    }

    /**
     * Booking must be made advanceDay days ahead, and before the cutoff's time of day (only hour and
     * minute count; null: any time): the earliest bookable day is today + advanceDay, one day
     * later once the cutoff has passed today. Worked out when build() runs.
     */
    public CloseRule withPreorder(int advanceDay, Date cutoff) {
        mPreorder = true;
        mAdvanceDay = Math.max(advanceDay, 0);
        mCutoff = cutoff;
        return this;
    }

    /** The closed days of the range, sorted; empty when none. */
    public Collection<Integer> build() {
        TreeSet<Integer> closed = new TreeSet<Integer>();
        if (mBegin == null || mEnd == null) return closed;
        Calendar earliest = null;
        if (mPreorder) {
            Calendar now = Calendar.getInstance();
            earliest = midnight(now.getTime());
            earliest.add(Calendar.DATE, mAdvanceDay);
            if (mCutoff != null) {
                Calendar cut = Calendar.getInstance();
                cut.setTime(mCutoff);
                int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                if (nowMinutes >= cut.get(Calendar.HOUR_OF_DAY) * 60 + cut.get(Calendar.MINUTE)) {
                    earliest.add(Calendar.DATE, 1);
                }
            }
        }
        Calendar end = midnight(mEnd);
        for (Calendar day = midnight(mBegin); day.before(end); day.add(Calendar.DATE, 1)) {
            if (isClosed(day, earliest)) closed.add(key(day));
        }
        return closed;
    }

    private boolean isClosed(Calendar day, Calendar earliest) {
        if (earliest != null && day.before(earliest)) return true;
        if (!isIn(day.get(Calendar.DAY_OF_MONTH), mOpenDays)) return true;
        if (!isIn(day.get(Calendar.DAY_OF_WEEK), mOpenWeekdays)) return true;
        for (int[] md : mDisabled) {
            if (md[0] == day.get(Calendar.MONTH) && md[1] == day.get(Calendar.DAY_OF_MONTH)) return true;
        }
        return false;
    }

    /** true when values is no restriction (null or empty) or holds v */
    private static boolean isIn(int v, int[] values) {
        if (values == null || values.length == 0) return true;
        for (int x : values) {
            if (x == v) return true;
        }
        return false;
    }

    static int key(Calendar day) {
        return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    static Calendar midnight(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
