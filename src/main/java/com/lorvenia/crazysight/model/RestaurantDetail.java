/*
 * Plain data holder for a restaurant's detail record, with public fields and no methods of its
 * own.
 */
package com.lorvenia.crazysight.model;

public class RestaurantDetail extends Bean {
	public String name;
	public double star;
	public int price;
	public String address;
	public float lat;
	public float lng;
	public String phone;
	public String category;
	public String image;
	public int fav_status;
	public String food_image;
	public int food_count;


}
