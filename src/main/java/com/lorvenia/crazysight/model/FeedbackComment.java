/*
 * Models a feedback comment with an author, optional reply data, images and a linked site title
 * and URL. The constructor sets only the author, reply content, time and comment content, so other
 * fields stay at their defaults. getComment_time formats the stored string through DateUtil.
 * getReply_floor and UserInfo.getUser_id parse strings and return 0 for empty input.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.util.DateUtil;

public class FeedbackComment extends Bean {
	/**
	 * AskList.convertToComment passes a question title as reply_content and an unformatted create
	 * time as comment_time.
	 */
	public FeedbackComment(UserInfo user_info, String reply_content, String comment_time, String comment_content) {
		this.user_info = user_info;
		this.reply_content = reply_content;
		this.comment_time = comment_time;
		this.comment_content = comment_content;
	}

	public String getSite_url() {
		return site_url;
	}

	public String getSite_title() {
		return site_title;
	}

	public String getReply_time() {
		return reply_time;
	}

	private long comment_id;

	public String getComment_time() {
		return DateUtil.formatDate(comment_time);
	}

	public long getComment_id() {
		return comment_id;
	}

	private int user_floor = 0;
	public int getUser_floor() {
		return user_floor;
	}

	private String reply_floor;
	private String reply_time;
	private UserInfo reply_user_info;
	public UserInfo getReply_user_info() {
		return reply_user_info;
	}

	private long reply_comment_id;
	public long getReply_comment_id() {
		return reply_comment_id;
	}

	/**
	 * Empty, null or the text "null" yields 0, and for example "12" yields 12; other non-numeric
	 * text throws NumberFormatException.
	 */
	public int getReply_floor() {
		return TextUtils.isEmpty(reply_floor) || "null".equals(reply_floor) ? 0 : Integer.parseInt(reply_floor);
	}

	public UserInfo getUser_info() {
		return user_info;
	}

	public String getImage_url() {
		return image_url;
	}

	public String[] getImage_list() {
		return image_list;
	}

	public String getComment_content() {
		return comment_content;
	}

	public String getReply_content() {
		return reply_content;
	}

	private UserInfo user_info;
	private String reply_content;
	private String comment_time;
	private String comment_content;
	private String[] image_list;
	private String image_url;
	private String site_url;
	private String site_title;

	public static class UserInfo extends Bean {
		private String avatar_url;
		private String user_name;
		private String user_id;

		public UserInfo(String avatar_url, String user_name, String user_id) {
			this.avatar_url = avatar_url;
			this.user_name = user_name;
			this.user_id = user_id;
		}

		public String getAvatar_url() {
			return avatar_url;
		}

		/**
		 * An empty or null id gives 0, so AskList's round trip turns a missing id into "0" and
		 * back into 0.
		 */
		public long getUser_id() {
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}
	}
}
