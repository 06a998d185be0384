/*
 * Holds one forum topic with its author and images. convertToComment copies the author and content
 * into a Comment, so a topic can be shown the same way as a reply.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.util.DateUtil;

public class Topic extends Bean {
	private ForumUserInfo user_info;
	private String title;
	private String post_time;
	private String content;
	private String[] image_list;
	private String stick_time;
	private String status;
	private String comment_number;
	private long topic_id;
	private long user_id;
	private String site_url;
	private String comment_time;
	private Integer[][] image_info_list;
	
	public Integer[][] getImage_info_list() {
		return image_info_list;
	}

	public static class ForumUserInfo extends Bean {
		private String user_name;
		private String user_id;
		private String avatar_url;

		public String getAvatar_url() {
			return avatar_url;
		}

		/**
		 * An empty or missing id gives 0. A non-numeric id throws NumberFormatException.
		 */
		public long getUser_id() {
			if (TextUtils.isEmpty(user_id)) {
				return 0;
	        } else {
	        	return Long.parseLong(user_id);
	        }
		}

		public String getUser_name() {
			return user_name;
		}
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getPost_time() {
		return post_time;
	}
	
	public long getUser_id() {
		return user_id;
	}
	
	public String getComment_number() {
		return comment_number;
	}

	public ForumUserInfo getUser_info() {
		return user_info;
	}

	public String getTitle() {
		return title;
	}
	
	public String[] getImage_list() {
		return image_list;
	}

	public String getStick_time() {
		return stick_time;
	}
	
	public String getContent() {
		return content;
	}

	/**
	 * Passes the raw time through DateUtil.formatDate on each call, so the stored value stays
	 * unformatted.
	 */
	public String getComment_time() {
		return DateUtil.formatDate(comment_time);
	}
	
	public long getTopic_id() {
		return topic_id;
	}
	
	/**
	 * Needs user_info to be non-null, or it throws NullPointerException. The author id comes from
	 * the nested user record, not from the topic's own user_id, and an empty id becomes "0". Stick
	 * time, status, comment count, topic id and comment time are not carried into the Comment.
	 */
	public Comment convertToComment() {
		ForumUserInfo user = user_info;
		Comment.ForumUserInfo u = new Comment.ForumUserInfo(user.getAvatar_url(), user.getUser_name(), String.valueOf(user.getUser_id()));
		Comment c = new Comment(u, title, post_time, content, image_list, site_url, image_info_list);
		return c;
	}
	
	
	
	
	
}
