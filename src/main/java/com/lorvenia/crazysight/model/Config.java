/*
 * Holds only an avatar URL, exposed through a getter.
 */
package com.lorvenia.crazysight.model;

public class Config extends Bean {

	private String avatar_url;
	
	public String getAvatar_url() {
		return avatar_url;
	}
}
