/*
 * A date-picker screen. It reads a start date from the launching intent and offers the window from
 * that date to 99 days later, with closing rules built by CloseRule for that span. Picking a date
 * returns it under "date" with RESULT_OK and leaves. Back leaves without a result.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvenia.crazysight.util.DateUtil;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CloseRule;

import java.util.Collection;
import java.util.Date;

public class HotelCalendarActivity extends BaseActivity implements View.OnClickListener {

	private CalendarPickerView mCalendarView;
	/**
	 * Number of days added to the start date to get the last selectable date. For example, a start
	 * on day 0 ends on day 99.
	 */
	private static final int endDateOffset = 99;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.hotel_calendar_activity);
		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("选择日期");
		mCalendarView = (CalendarPickerView) findViewById(R.id.hotel_calendar_view);
		Bundle bundle = getIntent().getExtras();
		// Without extras, the picker is never initialised and no date range is set.
		if (bundle != null) {
			Date startDate = (Date) bundle.getSerializable("startDate");
			Date endDate = DateUtil.addDays(startDate, endDateOffset);
			CloseRule closeRule = CloseRule.init(startDate, endDate);
			Collection<Integer> rules = closeRule.build();
			mCalendarView.init(startDate, endDate, rules);
		}
		
		mCalendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

			@Override
			public void onDateSelected(Date date) {
				// The chosen Date is returned as a serializable extra under "date".
				Intent intent = new Intent();
				intent.putExtra("date", date);
				HotelCalendarActivity.this.setResult(RESULT_OK, intent);
				HotelCalendarActivity.this.exit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		}
	}

}
