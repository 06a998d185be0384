/*
 * Walks the ticket booking path: a sight's ticket row opens the order form, or the login screen
 * for a guest; the form is filled, a day is picked in the calendar, and submit leads either to a
 * success screen and order detail or to a payment page. Screens the form launches are built by
 * hand from its recorded intents, and their results are handed back with receiveResult, since
 * Robolectric does not run them. The server's order list, queried with the app's session, confirms
 * what was or was not placed.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Book a ticket from a sight's ticket tab, and the mistakes the order form refuses. */
public class TicketOrderTest extends AppTestBase {

	/** Opens the sight's 门票 tab and taps its ticket row (0 = the first ticket). */
	private SightDetailActivity tapTicket(long sightId, String name, int ticket) throws Exception {
		SightDetailActivity sight = start(SightDetailActivity.class,
				new Intent(app, SightDetailActivity.class).putExtra("sight_id", sightId).putExtra("sight_name", name));
		ListView rows = (ListView) sight.findViewById(R.id.list);
		// Ticket rows follow the sight's first four rows, so ticket n sits at position 4 + n. The
		// wait also needs that position's view type to be 4, so the tap lands on a ticket row and
		// not on a row that is still loading.
		waitUntil(() -> rows.getCount() > 4 + ticket && rows.getAdapter().getItemViewType(4 + ticket) == 4);
		clickItem(rows, 4 + ticket);
		return sight;
	}

	private static TextView field(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	private static TextView field(Activity screen, int id) {
		return (TextView) screen.findViewById(id);
	}

	private static void fill(OrderActivity order, String name, String mobile) {
		field(order, R.id.name_field).setText(name);
		field(order, R.id.tel_field).setText(mobile);
	}

	/** Opens the calendar from the form, taps its first open day and hands the choice back. */
	private static Date pickFirstOpenDay(OrderActivity order) {
		click(order.findViewById(R.id.row_date_picker));
		Intent request = shadowOf(order).getNextStartedActivity();
		CalendarActivity calendar = start(CalendarActivity.class, request);
		ListView months = (ListView) calendar.findViewById(R.id.calendar_view);
		// Months are rendered one at a time through the adapter. The search scans months, then
		// week rows, then the seven cells of each row, and stops at the first enabled day cell.
		for (int m = 0; ; m++) {
			ViewGroup month = (ViewGroup) months.getAdapter().getView(m, null, months);
			// Week rows start at child 2 of each month view.
			for (int w = 2; w < month.getChildCount(); w++) {
				for (int d = 0; d < 7; d++) {
					View cell = ((ViewGroup) month.getChildAt(w)).getChildAt(d);
					if (cell.isEnabled()) {
						click(cell);
						// The click only sets the calendar's result; the form sees the day only
						// once that result is delivered to it.
						shadowOf(order).receiveResult(request, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
						return (Date) cell.getTag();
					}
				}
			}
		}
	}

	/**
	 * Lists the session's sight orders that have the given status code; the tests ask for code
	 * "1".
	 */
	private JsonArray orders(String status) throws Exception {
		return call("/order/list/sight", "session_id", ProfileConstant.getInstance(app).getSessionid(), "status", status)
				.getAsJsonArray("result");
	}

	@Test
	public void aPayOnSiteTicketIsBookedAndItsOrderShown() throws Exception {
		logIn("13800000001", "123456");
		OrderActivity order = follow(tapTicket(1001, "灵隐寺", 0), OrderActivity.class);
		assertEquals("提交订单", field(order, R.id.submit).getText().toString());
		fill(order, "张三", "13800138000");
		Date day = pickFirstOpenDay(order);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day), field(order, R.id.date).getText().toString());
		// The count goes from 1 to 2 (the detail later shows 门票数量 2), so 90元 is twice this
		// ticket's price of 45元.
		click(order.findViewById(R.id.plus));
		assertEquals("90元", field(order, R.id.order_price).getText().toString());

		click(order.findViewById(R.id.submit));
		// Submitting waits on the server, so the next screen is waited for before it is followed.
		waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
		OrderSuccessActivity success = follow(order, OrderSuccessActivity.class);
		click(success.findViewById(R.id.view_order));
		OrderDetailActivity detail = follow(success, OrderDetailActivity.class);
		runFor(500);
		// The detail fills in after its request returns, and the wrap turns visible only then, so
		// the text is read after that.
		waitUntil(() -> detail.findViewById(R.id.detail_wrap).getVisibility() == View.VISIBLE);
		String shown = textOf(detail);
		// The serial shown must match the first order the server lists with status 1.
		assertTrue(shown, shown.contains("订单详情\n") && shown.contains("订单状态\n待游玩\n") && shown.contains("门票数量\n2\n")
				&& shown.contains("取票人\n张三\n") && shown.contains("订单编号\n" + orders("1").get(0).getAsJsonObject().get("serialId").getAsString()));
	}

	@Test
	public void aGuestBooksAnOnlineTicketAndThePaymentPageLeavesItUnpaid() throws Exception {
		// A fresh server session stored without logging in makes the app a guest, so tapping a
		// ticket opens the login screen, and its direct-order button goes on to the form.
		String session = call("/other/common/config/", "session_id", "").getAsJsonObject("result").get("session_id").getAsString();
		ProfileConstant.getInstance(app).setSessionId(session);
		LoginActivity login = follow(tapTicket(1003, "西溪国家湿地公园", 0), LoginActivity.class);
		click(login.findViewById(R.id.direct_order));
		OrderActivity order = follow(login, OrderActivity.class);
		// An online-payment ticket labels submit 在线支付 instead of 提交订单, and submitting opens the
		// payment web page instead of the success screen.
		assertEquals("在线支付", field(order, R.id.submit).getText().toString());
		fill(order, "李四", "13900139000");
		pickFirstOpenDay(order);
		click(order.findViewById(R.id.submit));
		waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
		WebViewActivity pay = follow(order, WebViewActivity.class);
		assertEquals("支付宝支付", pay.title);

		JsonObject placed = orders("1").get(0).getAsJsonObject();
		assertEquals(pay.url, placed.get("alipay_url").getAsString());
		// The payment page is never driven, so the order keeps orderStatus 9, the same code the
		// server reports for a freshly placed online order.
		assertEquals(9, placed.get("orderStatus").getAsInt());
	}

	@Test
	public void aContactPickedFromThePhoneBookFillsTheRowItWasPickedFor() throws Exception {
		// Two contacts are served for the contacts URI; the picker's row 1 is the second of them.
		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList(Contacts._ID, Contacts.DISPLAY_NAME));
		contacts.setResults(new Object[][] {{1L, "李雷"}, {2L, "韩梅梅"}});
		shadowOf(app.getContentResolver()).setCursor(Contacts.CONTENT_URI, contacts);
		logIn("13800000001", "123456");
		OrderActivity order = follow(tapTicket(1004, "宋城", 0), OrderActivity.class);
		click(order.findViewById(R.id.plus));
		ViewGroup rows = (ViewGroup) order.findViewById(R.id.widget_order).findViewById(R.id.ticket_container);
		// One tap on plus gives two ticket rows, each with its own name field and phone-book
		// button.
		assertEquals(2, rows.getChildCount());

		click(rows.getChildAt(1).findViewById(R.id.phonebook));
		Intent request = shadowOf(order).getNextStartedActivityForResult().intent;
		ContactPickerActivity picker = start(ContactPickerActivity.class, request);
		clickItem((ListView) picker.findViewById(R.id.list), 1);
		shadowOf(order).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("韩梅梅", field(rows.getChildAt(1), R.id.name_field).getText().toString());
		// The pick fills only the row whose button started it; row 0 stays empty.
		assertEquals("", field(rows.getChildAt(0), R.id.name_field).getText().toString());
	}

	@Test
	public void eachMistakeToastsAndNothingIsSent() throws Exception {
		logIn("13800000001", "123456");
		OrderActivity order = follow(tapTicket(1006, "千岛湖", 0), OrderActivity.class);
		// The checks run in a fixed order: a bad mobile is reported although the name is filled,
		// then an empty name, then a missing date, then the e-mail. Each refused submit shows one
		// toast.
		fill(order, "张三", "12345");
		click(order.findViewById(R.id.submit));
		assertEquals("手机号码填写错误", toast());
		fill(order, "", "13800138000");
		click(order.findViewById(R.id.submit));
		assertEquals("名字不能为空", toast());
		fill(order, "张三", "13800138000");
		click(order.findViewById(R.id.submit));
		assertEquals("日期不能为空", toast());
		pickFirstOpenDay(order);
		field(order, R.id.email_field).setText("zhang@mail");
		click(order.findViewById(R.id.submit));
		assertEquals("电子邮箱格式填写错误", toast());

		OrderActivity named = follow(tapTicket(3001, "故宫博物院", 0), OrderActivity.class);
		View minus = named.findViewById(R.id.minus), plus = named.findViewById(R.id.plus);
		TextView count = field(named, R.id.ticket_count);
		// This sight's count starts at 1 with minus disabled and is clamped on entry: 9 becomes 5
		// and disables plus, and 0 becomes 1.
		assertFalse(minus.isEnabled());
		count.setText("9");
		assertEquals("5", count.getText().toString());
		assertFalse(plus.isEnabled());
		count.setText("0");
		assertEquals("1", count.getText().toString());
		fill(named, "张三", "13800138000");
		pickFirstOpenDay(named);
		// This ID's last character fails the check rule (ValidateUtilTest accepts the same digits
		// ending in X), so it gives the fifth toast.
		field(named, R.id.user_card_field).setText("110105194912310021");
		click(named.findViewById(R.id.submit));
		assertEquals("身份证填写错误", toast());

		// Waiting lets queued toasts show. Exactly five appear, and the server lists no status-1
		// order, so none of the refused submits reached it.
		runFor(3000);
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals(0, orders("1").size());
	}
}
