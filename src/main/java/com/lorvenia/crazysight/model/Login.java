/*
 * Holds a user's profile fields and session id. Only the session id, phone, name, sex and
 * notify_power have setters; nickname, avatar, id, contact phone and message_count are read-only
 * here.
 */
package com.lorvenia.crazysight.model;

public class Login extends Bean {

	private String phone;
	private String contacts_phone;
	private String name;
	private String nickname;
	private String avatar_url;
	private int sex;
	private long id;
	private int notify_power;
	// 未读消息数量
	private int message_count;
	/**
	 * Replaced only through setSession_id in this class.
	 */
	private String session_id;

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Returns contacts_phone, a separate field from phone that setPhone does not touch.
	 */
	public String getContactsPhone() {
		return contacts_phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getNotify_power() {
		return notify_power;
	}

	public void setNotify_power(int notify_power) {
		this.notify_power = notify_power;
	}

	public int getMessage_count() {
		return message_count;
	}

	public long getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}
	
	public String getAvatarUrl(){
		return avatar_url;
	}
}
