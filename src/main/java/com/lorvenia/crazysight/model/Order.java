package com.lorvenia.crazysight.model;

/**
 * A ticket order as the order list sends it.
 */
public class Order extends Bean {
	private String serialId;
	private String sceneryName;
	private String sceneryAddress;
	private String createDate;
	/**
	 * price and ticketPrice are floats, unlike the int prices of the hotel screens.
	 */
	private float price;
	// 0 未知, 1 待游玩, 2 已取消, 3 已游玩, 4 未游玩, 7 出票中, 8 取消订单中, 9 待支付, 10 支付处理中
	private int orderStatus;
	// 1 待支付, 2 已支付, 3 已支付部分, 4 已退款
	private int currentPayStatus;
	// 0 pays at the sight, anything else online
	private int payStatus;
	// 1 allows cancelling online
	private int enableCancel;
	private float ticketPrice;
	private String ticketName;
	private int ticketQuantity;
	private String travelDate;
	private String bookingMan;
	private String bookingMobile;

	public String getSerialId() {
		return serialId;
	}

	public String getSceneryName() {
		return sceneryName;
	}

	public String getSceneryAddress() {
		return sceneryAddress;
	}

	public String getCreateDate() {
		return createDate;
	}

	public float getPrice() {
		return price;
	}

	/**
	 * Codes as listed above; 5 and 6 are not among them.
	 */
	public int getOrderStatus() {
		return orderStatus;
	}

	public int getCurrentPayStatus() {
		return currentPayStatus;
	}

	/**
	 * Separate from currentPayStatus, which tells whether the order has been paid.
	 */
	public int getPayStatus() {
		return payStatus;
	}

	public int getEnableCancel() {
		return enableCancel;
	}

	public float getTicketPrice() {
		return ticketPrice;
	}

	public String getTicketName() {
		return ticketName;
	}

	public int getTicketQuantity() {
		return ticketQuantity;
	}

	public String getTravelDate() {
		return travelDate;
	}

	public String getBookingMan() {
		return bookingMan;
	}

	public String getBookingMobile() {
		return bookingMobile;
	}
}
