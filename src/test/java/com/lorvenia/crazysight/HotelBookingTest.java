/*
 * Robolectric tests of hotel booking with a credit-card guarantee, against the test server. The
 * first test goes from a hotel's room list through login, the order form with a room count, bank
 * choice and card details, to the success screen and order detail. It checks each price against
 * avg_price or order_price read from room_info. The second test starts the card screen straight
 * from a Bundle of order extras and checks each validation toast in turn. submitFails also checks
 * that no hotelOrder fragment was added, so no order was sent.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Book a hotel room with a credit-card guarantee. */
public class HotelBookingTest extends AppTestBase {

	/**
	 * A guest session books the third room: login is asked for on booking, then two rooms are
	 * guaranteed by card and the held order is checked.
	 */
	@Test
	public void bookASuiteWithACardAfterLoggingIn() throws Exception {
		// A guest with a session, as SplashActivity leaves one.
		String session = call("/other/common/config/", "session_id", "").getAsJsonObject("result").get("session_id").getAsString();
		ProfileConstant.getInstance(app).setSessionId(session);
		Intent hotel = new Intent().putExtra("hotelId", 7001L).putExtra("hotelName", "西湖国宾馆");
		HotelDetailActivity detail = start(HotelDetailActivity.class, hotel);
		ListView rooms = (ListView) detail.findViewById(R.id.hotel_detail_list);
		// The wrapped adapter's count leaves out the header, so this waits for exactly three
		// rooms.
		waitUntil(() -> ((HeaderViewListAdapter) rooms.getAdapter()).getWrappedAdapter().getCount() == 3);
		// With one header, position 3 is the third room, the same room as index 2 of room_info
		// below.
		click(rooms.getAdapter().getView(3, null, rooms).findViewById(R.id.hotel_detail_book));

		LoginActivity login = follow(detail, LoginActivity.class);
		((TextView) login.findViewById(R.id.tel)).setText("13800000001");
		((TextView) login.findViewById(R.id.secret)).setText("123456");
		click(login.findViewById(R.id.login));
		// Login answers later, so the test waits for the next screen before following it.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		HotelOrderActivity order = follow(login, HotelOrderActivity.class);

		Date today = new Date();
		JsonObject suite = call("/hotel/common/room_info", "hotel_id", "7001", "come_date", ymd(today), "leave_date", ymd(tomorrow()))
				.getAsJsonArray("result").get(2).getAsJsonObject();
		// avg_price is per room per night; for one night and two rooms the guarantee is avg*2, so
		// 800 would show as 1600.
		int avg = suite.get("avg_price").getAsInt();
		String shown = textOf(order);
		assertTrue(shown, shown.contains("西湖国宾馆") && shown.contains(ymd(today)) && shown.contains(ymd(tomorrow()))
				&& shown.contains("共1晚") && shown.contains("需信用卡担保首晚房费"));
		click(order.findViewById(R.id.room_number));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Item 1 of the room-number popup is two rooms.
		clickItem((ListView) popup.getContentView().findViewById(R.id.hotel_order_popup_list), 1);
		assertTrue(textOf(order).contains("2间\n"));
		assertTrue(textOf(order).contains("需信用卡担保：" + avg * 2 + "元"));
		((TextView) order.findViewById(R.id.hotel_order_name)).setText("张三");
		click(order.findViewById(R.id.hotel_order_submit));

		CreditCardActivity card = follow(order, CreditCardActivity.class);
		assertTrue(textOf(card).contains("担保总额：" + avg * 2 + "元"));
		click(card.findViewById(R.id.credit_card_bank_list));
		// The bank list is started as a real activity from the captured intent, and its result
		// code and intent are handed back to the card screen.
		ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		BankListActivity banks = start(BankListActivity.class, pick.intent);
		ListView bankList = (ListView) banks.findViewById(R.id.bank_list);
		waitUntil(() -> bankList.getAdapter().getCount() > 0);
		clickItem(bankList, 0);
		// Passing the bank list's own result checks what it returns, not a made-up answer.
		shadowOf(card).receiveResult(pick.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
		assertEquals("招商银行", text(card, R.id.credit_card_bank_list));
		fillCard(card, "4111111111111111", "123", "05", "张三", "13800138000");
		click(card.findViewById(R.id.credit_card_certificate_type));
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		clickItem((ListView) popup.getContentView().findViewById(R.id.certificate_type_popup_list), 0);
		((TextView) card.findViewById(R.id.credit_card_certificate_number)).setText("330102199001011234");
		click(card.findViewById(R.id.credit_card_submit));
		waitUntil(() -> shadowOf(card).peekNextStartedActivity() != null);

		HotelOrderSuccessActivity success = follow(card, HotelOrderSuccessActivity.class);
		click(success.findViewById(R.id.view_order));
		HotelOrderDetailActivity orderDetail = follow(success, HotelOrderDetailActivity.class);
		waitUntil(() -> textOf(orderDetail).contains("联系人"));
		String held = textOf(orderDetail);
		// The order amount is order_price times the two rooms, and the arrival line joins the
		// check-in day with 18:00.
		assertTrue(held, held.contains("订单详情") && held.contains("订单金额\n" + suite.get("order_price").getAsInt() * 2)
				&& held.contains("酒店地址\n杭州市西湖区杨公堤18号") && held.contains("入住时间\n" + ymd(today) + " " + ymd(tomorrow()))
				&& held.contains("联系人\n张三") && held.contains("湖景套房") && held.contains("到店时间\n" + ymd(today) + " -  18:00"));
	}

	/**
	 * Each card mistake is told by a toast in a fixed order: bank, number, CVV2, month, name,
	 * mobile, certificate type. No order reaches the server.
	 */
	@Test
	public void cardMistakesAreToldBeforeAnyRequest() throws Exception {
		logIn("13800000001", "123456");
		Bundle order = new Bundle();
		order.putLong("hotelId", 7001);
		order.putString("hotelName", "西湖国宾馆");
		// These ids and dates stand in for what the order form would pass, so the card screen can
		// start on its own.
		order.putLong("roomTypeId", 70013);
		order.putLong("policyId", 700103);
		order.putString("comeDate", ymd(new Date()));
		order.putString("leaveDate", ymd(tomorrow()));
		order.putInt("rooms", 1);
		order.putString("contactName", "张三");
		order.putString("contactMobile", "13800138000");
		order.putString("arriveTime", "18:00");
		order.putString("price", "3000");
		CreditCardActivity card = start(CreditCardActivity.class, new Intent().putExtras(order));
		submitFails(card, "请选择银行");
		chooseBank(card, "招商银行");
		// A 12-digit number is refused; the 16-digit one used below is accepted.
		fillCard(card, "411111111111", "123", "05", "张三", "13800138000");
		submitFails(card, "银行卡号格式不正确");
		fillCard(card, "4111111111111111", "1234", "05", "张三", "13800138000");
		submitFails(card, "请输入3位CVV2码");
		fillCard(card, "4111111111111111", "123", "13", "张三", "13800138000");
		submitFails(card, "月份格式不正确");
		fillCard(card, "4111111111111111", "123", "05", "张", "13800138000");
		submitFails(card, "姓名必须大于两个字符");
		// Ten digits are one short for the mobile check.
		fillCard(card, "4111111111111111", "123", "05", "张三", "1380013800");
		submitFails(card, "电话号码格式不正确");
		fillCard(card, "4111111111111111", "123", "05", "张三", "13800138000");
		submitFails(card, "请选择证件类型");
		// Another bank clears what was typed for the first.
		chooseBank(card, "工商银行");
		// Joining all four fields gives an empty string only if each one was cleared.
		assertEquals("", text(card, R.id.credit_card_number) + text(card, R.id.credit_card_card_cvv)
				+ text(card, R.id.credit_card_card_month) + text(card, R.id.credit_card_card_year));
		// Status 1 lists the user's held hotel orders; none means no submit got through.
		assertEquals(0, call("/order/list/hotel", "session_id", ProfileConstant.getInstance(app).getSessionid(), "status", "1")
				.getAsJsonArray("result").size());
	}

	/**
	 * Clicks submit and expects the given toast and no hotelOrder fragment.
	 */
	private static void submitFails(CreditCardActivity card, String toast) {
		click(card.findViewById(R.id.credit_card_submit));
		assertEquals(toast, toast());
		// No request: its progress dialog never showed.
		assertNull(card.getSupportFragmentManager().findFragmentByTag("hotelOrder"));
	}

	/**
	 * Answers the bank pick directly with a bank extra instead of running BankListActivity. It
	 * then clears the started-activity queue so the next pick's intent is the one read.
	 */
	private static void chooseBank(CreditCardActivity card, String bank) {
		click(card.findViewById(R.id.credit_card_bank_list));
		Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
		shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("bank", bank));
		shadowOf(card).clearNextStartedActivities();
	}

	/** Types the card, with an expiry two years on. */
	private static void fillCard(CreditCardActivity card, String number, String cvv, String month, String name, String mobile) {
		((TextView) card.findViewById(R.id.credit_card_number)).setText(number);
		((TextView) card.findViewById(R.id.credit_card_card_cvv)).setText(cvv);
		((TextView) card.findViewById(R.id.credit_card_card_month)).setText(month);
		((TextView) card.findViewById(R.id.credit_card_card_year)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 2));
		((TextView) card.findViewById(R.id.credit_card_name)).setText(name);
		((TextView) card.findViewById(R.id.credit_card_mobile)).setText(mobile);
	}

	/**
	 * Reads a TextView's current text as a String.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Now plus one day, keeping the time of day; only the date part is used, through ymd.
	 */
	private static Date tomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		return c.getTime();
	}

	/**
	 * The yyyy-MM-dd form the server's date parameters and the order screens use.
	 */
	private static String ymd(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
