/*
 * Returns the text before the first "|" in append_info, or null when it is empty.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

public class HotelStatus extends Bean {

	private String append_info;

	public String getAppend_info() {
		return TextUtils.isEmpty(append_info) ? null : append_info.split("\\|")[0];
	}
}
