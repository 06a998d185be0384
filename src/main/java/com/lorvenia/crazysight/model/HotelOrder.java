/*
 * Mutable order record with getters and setters; getHotelOrderStatutsString turns the numeric
 * status into a display label.
 */
package com.lorvenia.crazysight.model;

public class HotelOrder extends Bean {

	private String hotel_name;

	public String getHotel_name() {
		return hotel_name;
	}

	public void setHotel_name(String hotel_name) {
		this.hotel_name = hotel_name;
	}

	
	private int status;//enum{1:待确认,2:已取消,3:已确认,4:已入住,5:未入住,6:暂存,7:出票中,8:取消中}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	private String create_date;

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	/**
	 * Kept as the raw string; no parsing or formatting happens in this class.
	 */
	private String price;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	
	private String arrive_date;

	public String getArrive_date() {
		return arrive_date;
	}

	public void setArrive_date(String arrive_date) {
		this.arrive_date = arrive_date;
	}

	private String serial_id;

	public String getSerial_id() {
		return serial_id;
	}

	public void setSerial_id(String serial_id) {
		this.serial_id = serial_id;
	}
	
	/**
	 * Each code from 1 to 8 maps to its own label through the switch, so status 3 gives the label
	 * for code 3. 0 or any other value returns the empty string.
	 */
	public String getHotelOrderStatutsString() {
		String str = "";
		switch (status) {
		case 1:
			str = "待确认";
			break;
		case 2:
			str = "已取消";
			break;
		case 3:
			str = "已确认";
			break;
		case 4:
			str = "已入住";
			break;
		case 5:
			str = "未入住";
			break;
		case 6:
			str = "暂存";
			break;
		case 7:
			str = "出票中";
			break;
		case 8:
			str = "取消中";
			break;
		default:
			break;
		}
		return str;
	}

}
