/*
 * Extends Order with an Alipay payment URL field.
 */
package com.lorvenia.crazysight.model;

public class OrderDetail extends Order {
	public String alipay_url;
}
