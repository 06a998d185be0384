/*
 * Covers the order list and order detail screens, with orders created straight through the
 * server's submit call rather than the booking screens. book returns the new order's serial id and
 * status reads the server's order status, so each test can check what the app's actions changed on
 * the server. Each test books with a different ticket id and gets a different case: an order that
 * cancels online, one awaiting payment, and one that can only be cancelled by phone.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** View, pay or cancel my ticket orders, from the profile tab's 景点订单. */
public class MyOrdersTest extends AppTestBase {

	/** Books two tickets of sight 1001 for the day after tomorrow, as the order form would. */
	private String book(String ticket) throws Exception {
		// The travel date is today plus two days as an ISO yyyy-mm-dd string, so it is in the
		// future whenever the test runs; the session must already be logged in.
		return call("/order/sight/submit", "session_id", ProfileConstant.getInstance(app).getSessionid(), "scenery_id", "1001",
				"policy_id", ticket, "b_man", "张三", "b_mobile", "13800138000", "tickets", "2",
				"travel_date", LocalDate.now().plusDays(2).toString()).getAsJsonObject("result").get("serial_id").getAsString();
	}

	/** The order's status as the server now holds it. */
	private int status(String serial) throws Exception {
		// Reads orderStatus from the result object; the tests compare it with the raw numbers the
		// server returns.
		return call("/order/sight/new_detail", "session_id", ProfileConstant.getInstance(app).getSessionid(), "serial_id", serial)
				.getAsJsonObject("result").get("orderStatus").getAsInt();
	}

	/** Taps the first order of the 进行中 list and waits for its detail. */
	private static OrderDetailActivity openFirst(OrderListActivity orders) throws Exception {
		ListView pending = (ListView) orders.findViewById(R.id.order_list);
		// Waits until at least one data row beyond headers and footers exists, then taps the first
		// one at the header count position.
		waitUntil(() -> pending.getCount() > pending.getHeaderViewsCount() + pending.getFooterViewsCount());
		clickItem(pending, pending.getHeaderViewsCount());
		OrderDetailActivity detail = follow(orders, OrderDetailActivity.class);
		// Gives the detail screen's scheduled work half a second before waiting for its content
		// wrap to become visible.
		runFor(500);
		waitUntil(() -> detail.findViewById(R.id.detail_wrap).getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void aPendingOrderIsListedOpenedAndCancelledAndTheListReloads() throws Exception {
		logIn("13800000001", "123456");
		String serial = book("100101");
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		// The list is looked up inside the fragment tagged profile, so the id resolves within that
		// tab's view.
		ListView profile = (ListView) main.getSupportFragmentManager().findFragmentByTag("profile").getView().findViewById(R.id.list);
		clickItem(profile, 0);
		OrderListActivity orders = follow(main, OrderListActivity.class);
		waitUntil(() -> textOf(orders).contains("下单成功"));
		// Row texts are joined by newlines, and the order date is today's because book has just
		// placed the order.
		assertTrue(textOf(orders), textOf(orders).contains("灵隐寺\n下单成功\n下单日期：\n" + LocalDate.now() + "\n90.0元\n"));

		OrderDetailActivity detail = openFirst(orders);
		assertTrue(textOf(detail).contains("订单编号\n" + serial + "\n订单状态\n待游玩\n"));
		// Cancelling finishes the detail; back on the list, the reload shows the order as
		// cancelled with no pending row left, and the server then reports status 2.
		click(detail.findViewById(R.id.cancel));
		waitUntil(detail::isFinishing);
		waitUntil(() -> textOf(orders).contains("已取消") && !textOf(orders).contains("下单成功"));
		assertEquals(2, status(serial));
	}

	@Test
	public void anUnpaidOrderIsPaidOnThePaymentPage() throws Exception {
		logIn("13800000001", "123456");
		String serial = book("100102");
		// The list screen is started on its own, without the main screen, before the first order
		// is opened.
		OrderDetailActivity detail = openFirst(start(OrderListActivity.class, null));
		TextView buy = (TextView) detail.findViewById(R.id.buy);
		assertEquals("完成支付", buy.getText().toString());
		click(buy);
		// The payment page is not started at once, so the test waits for a started activity before
		// following it.
		waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		WebViewActivity pay = follow(detail, WebViewActivity.class);
		assertEquals("完成支付", pay.title);
		// The payment URL must end with the order's serial; status 9 is then read back from the
		// server.
		assertTrue(pay.url, pay.url.endsWith("/pay/" + serial));
		assertEquals(9, status(serial));
	}

	@Test
	public void anOrderThatCantBeCancelledOnlineAsksToCallInstead() throws Exception {
		logIn("13800000001", "123456");
		String serial = book("100103");
		OrderDetailActivity detail = openFirst(start(OrderListActivity.class, null));
		click(detail.findViewById(R.id.cancel));
		// The confirm dialog is read from its window's decor view; its sure button starts a dial
		// intent, and the order keeps status 1 on the server.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(textOf(dialog).contains("您需要拨打客服电话来取消订单，是否拨打?"));
		click(dialog.findViewById(R.id.dialog_button_sure));
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		assertEquals(1, status(serial));
	}
}
