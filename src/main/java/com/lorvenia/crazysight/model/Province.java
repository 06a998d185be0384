/*
 * Plain holder of a province name and id.
 */
package com.lorvenia.crazysight.model;

public class Province extends Bean {
	public String name;
	public long id;
}
