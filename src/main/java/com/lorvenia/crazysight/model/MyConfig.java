/*
 * Holds app-wide settings: two image host bases, a session id and a login flag, each with a getter
 * and setter.
 */
package com.lorvenia.crazysight.model;

public class MyConfig extends Bean {

	//酒店图片host
	private String hotelimage_url_base = "";

	public String getTcimage_url_base() {
		return tcimage_url_base;
	}

	public void setTcimage_url_base(String tcimage_url_base) {
		this.tcimage_url_base = tcimage_url_base;
	}

	//景点图片host
	private String tcimage_url_base = "";
	
	private String session_id = "";
	private int login = 0;
 
	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public int getLogin() {
		return login;
	}

	public void setLogin(int login) {
		this.login = login;
	}

	/**
	 * Overwrites the empty-string field initializers with fixed image hosts, so the two image-base
	 * getters never return "" until a setter changes them.
	 */
	public MyConfig() {
		hotelimage_url_base = "http://ustatic.17u.cn/hotel";
		tcimage_url_base = "http://upload.17u.com/uploadfile/scenerypic_common/";
		
	}
	
	public String getHotelimage_url_base() {
		return hotelimage_url_base;
	}

	public void setHotelimage_url_base(String hotelimage_url_base) {
		this.hotelimage_url_base = hotelimage_url_base;
	}

}
