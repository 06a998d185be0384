/*
 * Holds one restaurant record as public fields and formats its distance for display.
 */
package com.lorvenia.crazysight.model;

public class Restaurant extends Bean{
	public int restaurant_id;
	public String name;
	public double distance;
	public int price;
	public float lat;
	public float lng;
	public String phone;
	public String address;
	public String category;
	public int category_id;
	public String image;
	public String star;
	public int discount;
	public String food_image;

	/**
	 * Shows kilometres only above 1000: 2345 gives "距离2.3公里", while 1000 gives "距离1000米".
	 */
	public String getDistance() {
		double dis = this.distance / 1000;
		if (dis > 1) {
			return "距离" + String.format("%.1f", dis) + "公里";
		}else {
			return "距离" + String.valueOf((int) distance) + "米";
		}
	}
}
