/*
 * Holds a registration reply; isSuccess treats an empty or null msg as success, regardless of
 * status.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

public class Register extends Bean {
	public int status;
	public String msg;
	public Result result;

	public class Result extends Bean {
		public String session_id;
	}

	public boolean isSuccess() {
		return TextUtils.isEmpty(msg);
	}
}
