/*
 * Models a message entry that carries ids of a topic, group, faq, scenery and comment. The ids are
 * stored as strings and parsed to long on read, with empty or null meaning 0. create_time is
 * returned through DateUtil.formatDate.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.util.DateUtil;

public class Message extends Bean {

	private String faq_id;
	private String scenery_id;

	private UserInfo user_info;
	private String content;
	private String image;
	private String create_time;
	private String topic_id;
	private String group_id;
	private int message_type;
	private String comment_id;
	
	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getCreate_time() {
		return DateUtil.formatDate(create_time);
	}

	/**
	 * Example: "" or null gives 0 and "42" gives 42; non-numeric text throws
	 * NumberFormatException, as in the other id getters.
	 */
	public long getTopic_id() {
		return TextUtils.isEmpty(topic_id) ? 0 : Long.parseLong(topic_id);
	}

	public long getGroup_id() {
		return TextUtils.isEmpty(group_id) ? 0 : Long.parseLong(group_id);
	}

	public long getFaq_id() {
		return TextUtils.isEmpty(faq_id) ? 0 : Long.parseLong(faq_id);
	}

	public long getScenery_id() {
		return TextUtils.isEmpty(scenery_id) ? 0 : Long.parseLong(scenery_id);
	}

	public int getMessage_type() {
		return message_type;
	}

	public long getComment_id() {
		return TextUtils.isEmpty(comment_id) ? 0 : Long.parseLong(comment_id);
	}

	public static class UserInfo extends Bean {
		private String user_id;

		public String getAvatar_url() {
			return avatar_url;
		}

		/**
		 * Parsed like the message ids, giving 0 for empty or null.
		 */
		public long getUser_id() {
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}

		private String avatar_url;
		private String user_name;
	}

	public UserInfo getUser_info() {
		return user_info;
	}
}
