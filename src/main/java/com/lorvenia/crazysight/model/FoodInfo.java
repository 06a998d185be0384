/*
 * Plain holder of a food name and its image.
 */
package com.lorvenia.crazysight.model;

public class FoodInfo extends Bean {
	public String food_name;
	public String food_image;
}
