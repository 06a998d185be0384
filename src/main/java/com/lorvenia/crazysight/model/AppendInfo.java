/*
 * Plain holder of a page size and a response description.
 */
package com.lorvenia.crazysight.model;

public class AppendInfo extends Bean {
	public int pagesize;
	public String rspDesc;
}
