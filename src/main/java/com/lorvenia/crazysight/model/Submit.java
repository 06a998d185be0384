/*
 * Holds an order submission reply: its status, message, result fields and extra info.
 */
package com.lorvenia.crazysight.model;

public class Submit extends Bean {
	public int status;
	public String msg;
	
	public class Result {
		public String alipay_url;
		public String serial_id;
	}
	
	public Result result;
	
	public AppendInfo append_info;

}
