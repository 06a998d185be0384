/*
 * Models one question entry with its asker, optional answer, comment count and scenery name, using
 * field-style getters. The time getters return DateUtil.formatDate output rather than the raw
 * stored strings. convertToComment repackages the entry as a FeedbackComment.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.util.DateUtil;

public class AskList extends Bean {
	private long user_id;
	public long getUser_id() {
		return user_id;
	}

	public String getContent() {
		return content;
	}

	public AskUserInfo getUser_info() {
		return user_info;
	}

	public AnswerInfo getAnswer_info() {
		return answer;
	}

	public int getComment_number() {
		return comment_number;
	}

	public String getCreate_time() {
		return DateUtil.formatDate(create_time);
	}

	private String content;
	private AskUserInfo user_info;
	private AnswerInfo answer;
	private int comment_number;
	private String create_time;

	private long faq_id;
	public long getFaq_id() {
		return faq_id;
	}

	public String getScenery_name() {
		return scenery_name;
	}

	private String scenery_name;
	private String title;
	private String comment_time;
	private long answer_id;

	public String getComment_time() {
		return DateUtil.formatDate(comment_time);
	}
	
	public long getAnswer_id() {
		return answer_id;
	}
	
	public static class AskUserInfo extends Bean {
		private String avatar_url;
		private String user_id;

		private String user_name;

		public String getAvatar_url() {
			return avatar_url;
		}

		/**
		 * An empty or null id string yields 0; any other non-numeric text makes Long.parseLong
		 * throw NumberFormatException.
		 */
		public long getUser_id() {
			return TextUtils.isEmpty(user_id) ? 0 : Long.parseLong(user_id);
		}

		public String getUser_name() {
			return user_name;
		}
	}

	public static class AnswerInfo extends Bean {
		private String comment_content;
		public String getComment_content() {
			return comment_content;
		}
	}

	/**
	 * Maps title into the reply_content slot and passes the raw create_time, so formatting happens
	 * once, in FeedbackComment.getComment_time. user_info must be non-null, and an empty asker id
	 * becomes the string "0".
	 */
	public FeedbackComment convertToComment() {
		FeedbackComment.UserInfo userInfo 
		= new FeedbackComment.UserInfo(
				user_info.getAvatar_url(), 
				user_info.getUser_name(), 
				String.valueOf(user_info.getUser_id())
				);
		
		FeedbackComment comment 
		= new FeedbackComment(userInfo, title, create_time, content);
		return comment;
	}
}
