/*
 * Plain holder of a city and a province, each by id and name.
 */
package com.lorvenia.crazysight.model;

public class LocationInfo extends Bean {
	public int cityId;
	public String cityName;
	public int provinceId;
	public String provinceName;
}
