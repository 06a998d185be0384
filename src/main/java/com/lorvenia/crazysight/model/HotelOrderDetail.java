/*
 * Read-only holder for one hotel order's details: each value sits in a private field with only a
 * getter, and no setter or constructor is shown.
 */
package com.lorvenia.crazysight.model;

/**
 * A hotel order's details.
 */
public class HotelOrderDetail extends Bean {
	// online cancel is allowed only when this is 0 or 1
	private int status;
	// 1 allows cancelling online
	private int enableCancel;
	private String hotelName;
	private String hotelAddress;
	private String hotelTel;
	private String roomName;
	/**
	 * Kept as text as received; callers needing arithmetic must parse it.
	 */
	private String orderAmount;
	// "yyyy-MM-dd HH:mm"
	private String checkin;
	private String checkout;
	private String arriveTime;
	private String bookingMan;
	private String guestMobile;

	/**
	 * Online cancel needs both conditions together: status 0 or 1, and enableCancel 1.
	 */
	public int getStatus() {
		return status;
	}

	public int getEnableCancel() {
		return enableCancel;
	}

	public String getHotelName() {
		return hotelName;
	}

	public String getHotelAddress() {
		return hotelAddress;
	}

	public String getHotelTel() {
		return hotelTel;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getOrderAmount() {
		return orderAmount;
	}

	/**
	 * Text in the "yyyy-MM-dd HH:mm" form, not a Date; callers parse it themselves.
	 */
	public String getCheckin() {
		return checkin;
	}

	public String getCheckout() {
		return checkout;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public String getBookingMan() {
		return bookingMan;
	}

	public String getGuestMobile() {
		return guestMobile;
	}
}
