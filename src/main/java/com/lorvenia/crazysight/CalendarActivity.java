/*
 * Shows a calendar limited by a ticket product's date rules and returns the picked day. The
 * required "p" extra supplies the date range, open-day type, closed dates and preorder settings,
 * which go into a CloseRule. The result of build() is handed to the calendar with the same range.
 * Picking a date finishes with RESULT_OK and the time in milliseconds under "date".
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvenia.crazysight.model.SightDetailTicket;
import com.lorvenia.crazysight.util.DateUtil;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CloseRule;

import java.util.Collection;
import java.util.Date;

public class CalendarActivity extends BaseActivity implements View.OnClickListener {

    private CalendarPickerView mCalendarView;
    /**
     * Each of these fields is filled once, when the activity is constructed, by calling getDate
     * with its day number.
     */
    private Date d1 = getDate(1);
    private Date d2 = getDate(2);
    private Date d20 = getDate(20);
    private Date d3 = getDate(3);
    private Date d4 = getDate(4);
    private Date d5 = getDate(5);
    private Date d6 = getDate(6);
    private Date d8 = getDate(8);
    private Date d26 = getDate(26);
    private Date d27 = getDate(27);
    private Date d28 = getDate(28);
    private Date d31 = getDate(31);
    
    private SightDetailTicket.P mP;
    
    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.calendar_activity);
        mCalendarView = (CalendarPickerView) this.findViewById(R.id.calendar_view);
        // The "p" extra must be present, because mP is used right away to build the rule.
        mP = (SightDetailTicket.P) getIntent().getSerializableExtra("p");
        SightDetailTicket.Ahead ahead = (SightDetailTicket.Ahead) getIntent().getSerializableExtra("ahead");
        ((TextView)findViewById(R.id.title)).setText("选择日期");
        findViewById(R.id.back).setOnClickListener(this);
        CloseRule cr = CloseRule.init(mP.getBeginDate(), mP.getEndDate());
        // Type 1 limits open days to certain days of the month, and type 2 to certain weekdays.
        // Any other value adds no open-day limit, leaving only the date range.
        switch (mP.openDateType) {
        case 1: {
            int[] days = mP.getOpenedDaysOfMonth();
            cr = cr.withOpenDaysOfMonth(days);
        }
            break;
        case 2: {
            int[] weekdays = mP.getOpenedWeekdays();
            cr = cr.withOpenWeekdays(weekdays);
        }
            break;
        }
        cr.withDisableDates(mP.getCloseDates());
        // The product's advanceDay and time are passed to the rule as its preorder limit.
        cr.withPreorder(mP.advanceDay, mP.getTime());
        Collection<Integer> rules = cr.build();
        // The calendar uses the same begin and end dates as the rule, together with the built
        // rules.
        mCalendarView.init(mP.getBeginDate(), mP.getEndDate(), rules);
        mCalendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date d) {
                Intent intent = new Intent();
                Bundle extra = new Bundle();
                // The date is sent as epoch milliseconds, so the caller rebuilds it with new
                // Date(getLongExtra("date", ...)).
                extra.putLong("date", d.getTime());
                intent.putExtras(extra);
                setResult(RESULT_OK, intent);
                exit();
            }
        });
    }

    private void fillWithSampleData() {
    }
    
    /**
     * This delegates to DateUtil with a fixed first argument of 9 and the given day.
     */
    public static Date getDate(int day) {
        return DateUtil.getDate(9, day);
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            exit();
            break;
        }
    }
}
