/*
 * Holds a response's status code, message and paging counts, and can show the message when the
 * request failed.
 */
package com.lorvenia.crazysight.model;

import android.content.Context;
import android.widget.Toast;

public class Status extends Bean {
	private int status;
	private String msg;
	private int page_total;
	private int result_count;
	
	/**
	 * Any status other than 200 counts as failure. A duration of 0 equals Toast.LENGTH_SHORT.
	 */
	public void toastWhenFailed(Context ctx) {
		if (getStatus() != 200) {
			int duration = 0;
			Toast.makeText(ctx, getMsg(), duration).show();
		}
	}
	
	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}


	public int getStatus() {
		return status;
	}

	public int getPage_total() {
		return page_total;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPage_total(int page_total) {
		this.page_total = page_total;
	}

	public int getResult_count() {
		return result_count;
	}

	public void setResult_count(int result_count) {
		this.result_count = result_count;
	}



	
	
}
