/*
 * Models a forum comment that may quote a reply, with author info, floor numbers, images and a
 * site link. Most getters return fields as stored, but getComment_time formats through DateUtil.
 * The reply floor and the user ids are parsed from strings, with 0 as the fallback for empty
 * input. The constructor fills only the main content fields, leaving ids, floors and reply details
 * at their defaults.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.util.DateUtil;

public class Comment extends Bean {
	/**
	 * image_infos is stored as image_info_list, not image_info; comment_id, the reply fields and
	 * image_url keep Java defaults (0 or null).
	 */
	public Comment(ForumUserInfo user_info, String reply_content, String comment_time, String comment_content,
			String[] image_list, String site_url, Integer[][] image_infos) {
		this.user_info = user_info;
		this.reply_content = reply_content;
		this.comment_time = comment_time;
		this.comment_content = comment_content;
		this.image_list = image_list;
		this.site_url = site_url;
		this.image_info_list = image_infos;
	}

	public Integer[][] getImage_info_list() {
		return image_info_list;
	}

	public Integer[] getImage_info() {
		return image_info;
	}

	public String getSite_url() {
		return site_url;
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
	private ForumUserInfo reply_user_info;
	public ForumUserInfo getReply_user_info() {
		return reply_user_info;
	}

	private long reply_comment_id;
	public long getReply_comment_id() {
		return reply_comment_id;
	}

	/**
	 * Empty, null or the literal text "null" gives 0, and for example "3" gives 3; other
	 * non-numeric text throws NumberFormatException.
	 */
	public int getReply_floor() {
		return TextUtils.isEmpty(reply_floor) || "null".equals(reply_floor) ? 0 : Integer.parseInt(reply_floor);
	}

	public ForumUserInfo getUser_info() {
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

	private ForumUserInfo user_info;
	private String reply_content;
	private String comment_time;
	private String comment_content;
	private String[] image_list;
	private String image_url;
	private Integer[] image_info;
	private Integer[][] image_info_list;
	private String site_url;

	public static class ForumUserInfo extends Bean {
		private String avatar_url;
		private String user_name;
		private String user_id;

		public ForumUserInfo(String avatar_url, String user_name, String user_id) {
			this.avatar_url = avatar_url;
			this.user_name = user_name;
			this.user_id = user_id;
		}

		public String getAvatar_url() {
			return avatar_url;
		}

		/**
		 * Same fallback as the floor: an empty or null id gives 0, otherwise the value goes
		 * through Long.parseLong.
		 */
		public long getUser_id() {
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}
	}
}
