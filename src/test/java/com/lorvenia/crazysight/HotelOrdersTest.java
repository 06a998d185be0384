/*
 * One Robolectric test of hotel orders. It submits an order straight to the server, opens it from
 * the profile tab's order list, and cancels it. It then follows the cancelled order into the
 * finished tab, where the detail shows no cancel button and help dials a phone number. fragment()
 * picks the first fragment of a given class from a list.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.widget.FlowTabFragment;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Hotel orders, their list, detail and cancel. */
public class HotelOrdersTest extends AppTestBase {

	/**
	 * The order is placed through the API before the app opens, so the pending tab's first load
	 * already holds it.
	 */
	@Test
	public void cancelAnOrderFromTheProfileTab() throws Exception {
		logIn("13800000001", "123456");
		ProfileConstant profile = ProfileConstant.getInstance(app);
		// A city is set for the profile before the main screen opens.
		profile.setMyCityId(383);
		profile.setMyCityName("杭州");
		Calendar day = Calendar.getInstance();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		day.add(Calendar.DATE, 1);
		call("/order/hotel/submit", "session_id", profile.getSessionid(), "hotelId", "7001", "roomTypeId", "70011",
				"policyId", "700101", "comeDate", today, "leaveDate", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
				"rooms", "1", "contactName", "张三", "contactMobile", "13800138000", "arriveTime", "18:00");

		MainActivity main = start(MainActivity.class, null);
		click(main.findViewById(R.id.item_profile));
		// Row 1 of the profile menu opens the hotel order list.
		ListView menu = (ListView) fragment(main.getSupportFragmentManager().getFragments(), ProfileFragment.class)
				.getView().findViewById(R.id.list);
		clickItem(menu, 1);
		HotelOrderListActivity list = follow(main, HotelOrderListActivity.class);
		FlowTabFragment tabs = fragment(list.getSupportFragmentManager().getFragments(), FlowTabFragment.class);
		// Tab fragment 0 is the pending tab and tab fragment 1 the finished one; their views are
		// kept for the reload checks below.
		View pendingTab = tabs.getmFragments().get(0).getView(), finishedTab = tabs.getmFragments().get(1).getView();
		ListView pending = (ListView) pendingTab.findViewById(R.id.order_list);
		waitUntil(() -> textOf(pendingTab).contains("西湖国宾馆\n待确认\n"));
		// The header count is the first data row, the just-submitted order.
		clickItem(pending, pending.getHeaderViewsCount());

		HotelOrderDetailActivity detail = follow(list, HotelOrderDetailActivity.class);
		// The cancel button shows only after the detail has loaded a pending order.
		waitUntil(() -> detail.findViewById(R.id.cancel).getVisibility() == View.VISIBLE);
		assertTrue(textOf(detail).contains("订单金额"));
		click(detail.findViewById(R.id.cancel));
		waitUntil(detail::isFinishing);
		// The broadcast reloads both tabs: the order leaves 进行中 for 已完成, as cancelled.
		waitUntil(() -> textOf(pendingTab).contains("最近没有预订信息 ⊙o⊙") && textOf(finishedTab).contains("已取消"));
		((ViewPager) tabs.getView().findViewById(R.id.near_content_pager)).setCurrentItem(1);

		// A cancelled order can't be cancelled online: no cancel button, the phone instead.
		ListView finished = (ListView) finishedTab.findViewById(R.id.order_list);
		clickItem(finished, finished.getHeaderViewsCount());
		HotelOrderDetailActivity cancelled = follow(list, HotelOrderDetailActivity.class);
		waitUntil(() -> textOf(cancelled).contains("订单金额"));
		assertEquals(View.GONE, cancelled.findViewById(R.id.cancel).getVisibility());
		click(cancelled.findViewById(R.id.help));
		assertEquals("tel:4000000000", shadowOf(cancelled).getNextStartedActivity().getDataString());
	}

	@SuppressWarnings("unchecked")
	private static <T> T fragment(List<Fragment> fragments, Class<T> type) {
		for (Fragment f : fragments) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
