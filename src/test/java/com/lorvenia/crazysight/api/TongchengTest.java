/*
 * Builds orders from JSON holding only the two status codes and checks the text
 * getOrderStatusString gives for them.
 */
package com.lorvenia.crazysight.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.lorvenia.crazysight.model.Order;

import org.junit.Test;

/** The order list's status text: the pay status wins over the order status, except for cancelled orders. */
public class TongchengTest {

	private static String status(int orderStatus, int payStatus) {
		Order order = new Gson().fromJson("{\"orderStatus\":" + orderStatus + ",\"currentPayStatus\":" + payStatus + "}", Order.class);
		return Tongcheng.getOrderStatusString(order);
	}

	@Test
	public void payStatusWinsUnlessCancelled() {
		assertEquals("待支付", status(9, 1));
		assertEquals("已支付", status(1, 2));
		assertEquals("已退款", status(3, 4));
		// Pay status 2 reads 已支付 with order status 1, but order status 2 overrides it. With pay
		// status 0 the order status gives the text.
		assertEquals("已取消", status(2, 2));
		assertEquals("下单成功", status(1, 0));
		assertEquals("出票中", status(7, 0));
	}

	@Test
	public void unknownCodesGiveNoText() {
		assertEquals("", status(1, 9));
		assertEquals("", status(9, 0));
		assertEquals("", Tongcheng.getOrderStatusString(null));
	}
}
