/*
 * Holds a city list and begin_key; City is an inner, non-static class.
 */
package com.lorvenia.crazysight.model;

import java.util.List;

public class Cities extends Bean {
	public List<City> city_list;
	public String begin_key;

	public class City {
		public long city_id;
		public String city_name;
		public long province_id;
		public String province_name;
	}
}
