/*
 * Holds one sight review: the author, support count, text and images. Its getters read the stored
 * fields, and two of them turn raw strings into simpler values.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

public class SightReview extends Bean {
	public CommentUser user_info;
	public int support;
	public String comment_time;
	public String comment_content;
	private String[] image_list;
	public String traffic_info;
	public String restaurant_info;
	private Integer[][] image_info_list;
	
	public Integer[][] getImage_info_list() {
		return image_info_list;
	}
	
	public static class CommentUser extends Bean {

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

	public int getSupport() {
		return support;
	}

	public CommentUser getUserInfo() {
		return user_info;
	}
	

	/**
	 * Returns the text before the first space, or the whole string when it has no space. Throws
	 * NullPointerException if comment_time is null.
	 */
	public String getCommentTimeSimple() {
		return comment_time.split(" ")[0];
	}
	
	public String getCommentContent() {
		return comment_content;
	}
	
	public String[] getImage_list() {
		return image_list;
	}
	
	public String getTraffic_info() {
		return traffic_info;
	}
	
	public String getRestaurant_info() {
		return restaurant_info;
	}	
	
	
	

}
