/*
 * Static helpers that turn payment-mode codes and an order's status fields into display labels.
 */
package com.lorvenia.crazysight.api;

import com.lorvenia.crazysight.model.Order;

public class Tongcheng {
	
	public static final int PMODE_SIGHT = 0;
	public static final int PMODE_ONLINE = 1;
	public static final int PMODE_OTHER = 2;
	
	public static String getPModeString(int pmode) {
		// Any mode other than the three constants keeps this default label.
		String result = "未知支付";
		switch (pmode) {
		case PMODE_SIGHT:
			result = "现场支付";
			break;
		case PMODE_ONLINE:
			result = "在线支付";
			break;
		case PMODE_OTHER:
			result = "其他支付";
			break;
		}
		return result;
	}
	
	/**
	 * A null order gives an empty string.
	 */
	public static String getOrderStatusString(Order o) {
		if(o == null) {
			return "";
		}
		// A nonzero pay status takes precedence over the order status unless the order status is
		// 2. For example, pay status 2 with order status 1 gives the paid label, not the
		// order-placed label. A pay status outside 1 to 4 gives an empty string.
		if(o.getCurrentPayStatus() != 0 && o.getOrderStatus() != 2) {
			if(o.getCurrentPayStatus() == 1) {
				return "待支付";
			} else if(o.getCurrentPayStatus() == 2) {
				return "已支付";
			} else if(o.getCurrentPayStatus() == 3) {
				return "已支付部分";
			} else if(o.getCurrentPayStatus() == 4) {
				return "已退款";
			}
			return "";
		} else if(o.getOrderStatus() == 1) {
			return "下单成功";
		} else if(o.getOrderStatus() == 7) {
			return "出票中";
		} else if(o.getOrderStatus() == 8) {
			return "取消中";
		} else if(o.getOrderStatus() == 2) {
			return "已取消";
		} else if(o.getOrderStatus() == 3) {
			return "已游玩";
		} else if(o.getOrderStatus() == 4) {
			return "未游玩";
		}
		return "";
	}
}
