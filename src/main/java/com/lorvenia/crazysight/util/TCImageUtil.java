/*
 * Builds image URLs by joining a size segment and a path onto the base URLs held in
 * ProfileConstant.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;

public class TCImageUtil {
	public static String getSightURIBySize(Context context, String size, String path) {
		return  ProfileConstant.getInstance(context).getTcimage_url_base() + size + "/" + path;
	}
	public static String getHotelURIBySize(Context context, String size, String path) {
		// The hotel base has no trailing separator by default, so one is inserted before the size.
		return  ProfileConstant.getInstance(context).getTchotelimage_url_base() + "/" + size + "/" + path;
	}
}
