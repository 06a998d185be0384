/*
 * Robolectric tests of a hotel's detail screen against the test server. The first test reaches the
 * hotel from the nearby tab and checks header text, room prices from room_info, the room popup,
 * the leave date moving with a later check-in, and reviews. The second test checks a full room
 * that can't be booked, and a stay limit: twenty nights leads to a phone popup, nineteen to the
 * order screen. pickDate plays the calendar screen and returns its result. day() gives midnight
 * Dates so they equal the calendar cells' tags and the leaveDate extra.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.util.ProfileConstant;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A hotel's details, dates, rooms and reviews. */
public class HotelTest extends AppTestBase {

	/**
	 * A set location near the hotels lets the nearby tab list them.
	 */
	@Test
	public void nearbyHotelShowsRoomsDatesAndReviews() throws Exception {
		setLocation(30.25, 120.15);
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_nearby));
		View near = null;
		// The last NearFragment found supplies the view; with none, near stays null and the next
		// line throws.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof NearFragment) {
				near = f.getView();
			}
		}
		((ViewPager) near.findViewById(R.id.near_content_pager)).setCurrentItem(1);
		ListView hotels = (ListView) near.findViewById(R.id.hotel_list);
		// More than five rows means the list has loaded; the wanted hotel is then found by text,
		// not by a fixed position.
		waitUntil(() -> hotels.getAdapter() != null && hotels.getAdapter().getCount() > 5);
		clickItem(hotels, rowWith(hotels, "西湖国宾馆"));
		HotelDetailActivity detail = follow(main, HotelDetailActivity.class);
		ListView rooms = (ListView) detail.findViewById(R.id.hotel_detail_list);
		// Both the review count in the header and the three rooms must be in before the texts are
		// read.
		waitUntil(() -> textOf(detail).contains("12条评论") && roomCount(rooms) == 3);
		Date today = day(0);
		String avg = avgPrice(today, day(1));
		String shown = textOf(detail);
		assertEquals("西湖国宾馆", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertTrue(shown, shown.contains("12条评论\n75％好评率") && shown.contains("杭州市西湖区杨公堤18号"));
		assertTrue(shown, shown.contains("入住\n" + md(today) + "\n离店\n" + md(day(1))));
		// Adapter position 1 is the first room after the header, priced by avgPrice from room_info
		// index 0.
		assertEquals("标准间\n双早 双床1.2米\n" + avg + "元\n预订\n", textOf(rooms.getAdapter().getView(1, null, rooms)));

		// A room row opens its pop-up.
		clickItem(rooms, 1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(textOf(popup.getContentView()).contains("金额：" + avg + "元"));
		popup.dismiss();

		// Check-in three days on, after check-out: check-out follows to the next day, the rooms reload.
		pickDate(detail, R.id.hotel_detail_come_date, day(3));
		waitUntil(() -> roomCount(rooms) == 3);
		assertTrue(textOf(rooms.getAdapter().getView(1, null, rooms)).contains(avgPrice(day(3), day(4)) + "元"));
		assertEquals(md(day(3)), ((TextView) detail.findViewById(R.id.hotel_detail_come_date)).getText().toString());
		assertEquals(md(day(4)), ((TextView) detail.findViewById(R.id.hotel_detail_leave_date)).getText().toString());

		click(detail.findViewById(R.id.hotel_detail_header_comment));
		HotelCommentListActivity comments = follow(detail, HotelCommentListActivity.class);
		waitUntil(() -> textOf(comments).contains("园林式酒店"));
		assertTrue(textOf(comments).contains("酒店点评\n"));
		// rows() joins every adapter row's text; each rating label must appear with the
		// one-day-old review.
		String reviews = rows((ListView) comments.findViewById(R.id.hotel_comment_list));
		assertTrue(reviews, reviews.contains("好评\n" + ymd(day(-1)) + "\n园林式酒店") && reviews.contains("中评\n")
				&& reviews.contains("差评\n"));
	}

	/**
	 * Hotel 7002's third room is full, and its book button has no listener. Stays longer than
	 * nineteen nights go to the phone.
	 */
	@Test
	public void longStaysGoToThePhoneAndFullRoomsCannotBeBooked() throws Exception {
		logIn("13800000001", "123456");
		Intent intent = new Intent().putExtra("hotelId", 7002L).putExtra("hotelName", "杭州香格里拉饭店");
		HotelDetailActivity detail = start(HotelDetailActivity.class, intent);
		ListView rooms = (ListView) detail.findViewById(R.id.hotel_detail_list);
		waitUntil(() -> roomCount(rooms) == 3);
		TextView full = bookButton(rooms, 3);
		assertEquals("满房", full.getText().toString());
		// No click listener means a tap can't start an order.
		assertFalse(full.hasOnClickListeners());

		// Twenty nights from three days on: the phone, not the order.
		pickDate(detail, R.id.hotel_detail_come_date, day(3));
		// Each pick clears the rooms and asks again; the first answer must be in before the next pick.
		waitUntil(() -> roomCount(rooms) == 3);
		// Day 3 to day 23 is twenty nights.
		pickDate(detail, R.id.hotel_detail_leave_date, day(23));
		waitUntil(() -> roomCount(rooms) == 3);
		click(bookButton(rooms, 1));
		// No activity started, so the booking was turned into the dial popup.
		assertNull(shadowOf(detail).getNextStartedActivity());
		PopupWindow dial = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(dial.isShowing());
		click(dial.getContentView().findViewById(R.id.hotel_detail_dial_popup_dial));
		assertEquals("tel:4000000000", shadowOf(detail).getNextStartedActivity().getDataString());

		// Nineteen nights can be booked.
		pickDate(detail, R.id.hotel_detail_leave_date, day(22));
		waitUntil(() -> roomCount(rooms) == 3);
		click(bookButton(rooms, 1));
		Intent order = shadowOf(detail).getNextStartedActivity();
		assertEquals(HotelOrderActivity.class.getName(), order.getComponent().getClassName());
		// The leave date travels as a serialized Date, so it must equal day(22) to the
		// millisecond, midnight included.
		assertEquals(day(22), order.getSerializableExtra("leaveDate"));
	}

	/** What the server asks a night in 7001's first room, for the stay. */
	private String avgPrice(Date come, Date leave) throws Exception {
		// Reads avg_price of room_info's first room as a string, for comparing with the shown
		// price text.
		return call("/hotel/common/room_info", "hotel_id", "7001", "come_date", ymd(come), "leave_date", ymd(leave))
				.getAsJsonArray("result").get(0).getAsJsonObject().get("avg_price").getAsString();
	}

	/**
	 * Concatenates every row's text, headers included.
	 */
	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(textOf(list.getAdapter().getView(i, null, list)));
		}
		return text.toString();
	}

	/** The row of the list whose text holds the given words. */
	private static int rowWith(ListView list, String words) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (textOf(adapter.getView(i, null, list)).contains(words)) {
				return i;
			}
		}
		throw new AssertionError("no row with " + words);
	}

	private static int roomCount(ListView rooms) {
		// The header-wrapped adapter is unwrapped so the count is rooms only.
		return ((HeaderViewListAdapter) rooms.getAdapter()).getWrappedAdapter().getCount();
	}

	private static TextView bookButton(ListView rooms, int position) {
		// The position counts the header: 1 is the first room and 3 the third.
		return (TextView) rooms.getAdapter().getView(position, null, rooms).findViewById(R.id.hotel_detail_book);
	}

	/** Taps the date button, picks the day in the calendar it opens and hands the choice back. */
	private static void pickDate(Activity from, int button, Date date) {
		click(from.findViewById(button));
		ShadowActivity.IntentForResult pick = shadowOf(from).getNextStartedActivityForResult();
		// Clearing the queue keeps the picker's intent from being read later as a started
		// activity.
		shadowOf(from).clearNextStartedActivities();
		HotelCalendarActivity calendar = start(HotelCalendarActivity.class, pick.intent);
		CalendarPickerView picker = (CalendarPickerView) calendar.findViewById(R.id.hotel_calendar_view);
		// Month views are rendered one by one until one contains the cell; the loop stops at the
		// first match.
		for (int i = 0; i < picker.getAdapter().getCount(); i++) {
			View cell = cellOf(picker.getAdapter().getView(i, null, picker), date);
			if (cell != null) {
				click(cell);
				break;
			}
		}
		// A cell click finishes the calendar; if no cell matched, this fails.
		assertTrue(calendar.isFinishing());
		shadowOf(from).receiveResult(pick.intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
	}

	private static View cellOf(View view, Date date) {
		// Cells are matched by a Date tag with equals, so the time must match to the millisecond.
		if (date.equals(view.getTag())) {
			return view;
		}
		// Searches the children depth-first, returning the first match or null.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = cellOf(((ViewGroup) view).getChildAt(i), date);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Midnight, the given number of days from today. */
	private static Date day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, fromToday);
		return c.getTime();
	}

	private static String md(Date date) {
		// Month and day, the form the detail screen shows for dates.
		return new SimpleDateFormat("MM/dd").format(date);
	}

	private static String ymd(Date date) {
		// The yyyy-MM-dd form room_info takes and the review rows show.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
