package com.lorvenia.crazysight.model;

/**
 * What QQ hands back on a login.
 */
public class QQresp extends Bean {
	/**
	 * Named exactly as the keys of QQ's login response, underscores included.
	 */
	private String access_token;
	private String openid;

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}
}
