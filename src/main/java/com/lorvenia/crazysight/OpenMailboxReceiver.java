/*
 * Turns push messages into status-bar notifications. onReceive parses the JSON payload from the
 * intent extra and routes it by its type field. Type 6 replies go to mailbox, which bumps a stored
 * unread count and updates one shared notification that opens the mailbox. Every other type goes
 * to feedback, which posts a separate notification opening the screen that matches the type, with
 * ids drawn from notice_id and kept in step with shared preferences.
 */
package com.lorvenia.crazysight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ProfileConstant;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenMailboxReceiver extends BroadcastReceiver {
	
	/**
	 * 通知id，0 新消息接受 
	 */
	public static final int OPEN_MAILBOX_NOTIFY_ID = 0;

	
	/**
	 * 推送消息类型
	 */
	private static final int SEARCH_KEYWORD = 9; 

	/**
	 * Values of the payload's type field; feedback maps each to a screen, except GROUP_REPLY,
	 * which onReceive sends to mailbox.
	 */
	private static final int THEME = 10; 
	
	private static final int SIGHT_DETAIL = 5;
	private static final int EVENT_THEME = 4;
	private static final int TOPIC = 7;
	private static final int GROUP = 8;
	private static final int GROUP_REPLY = 6;
	private static final int FEEDBACK = 15; 
	
	/**
	 * Last id used for a feedback notification; also stored in preferences, since this static
	 * value starts at 1 again in each new process.
	 */
	public static int notice_id = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
			MB.d("avosjson", json.toString());

			// A missing type reads as 0 and so falls through to feedback's default, which opens
			// MainActivity.
			int type = json.optInt("type");
			
			if(type == GROUP_REPLY) {
				mailbox(context, json);
			} else{
				feedback(context, json);
			}
			
		} catch (JSONException e) {
			MB.debug("JSONException: " + e.getMessage());
		}
	}
	
	/**
	 * 回复通知，在通知栏显示
	 */
	private void mailbox(Context context, JSONObject json) {
		//更新邮箱气泡
		ProfileConstant profileConstant = ProfileConstant.getInstance(context);
		// The new total is stored before the notification is built, so both the badge number and
		// the text show it.
		int numMessages = profileConstant.getNumMessages() + 1;
		profileConstant.setNumMessages(numMessages);
		
		//邮箱
		Intent mailBoxIntent = new Intent(context, MailboxActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for all reply
		// notifications.
		PendingIntent mailPi = PendingIntent.getActivity(context, 0, mailBoxIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
											.setSmallIcon(R.drawable.ic_notify_small)
											.setNumber(numMessages)
											.setContentTitle("景点特价门票")
											.setAutoCancel(true)
											.setDefaults(Notification.DEFAULT_VIBRATE)
											.setContentIntent(mailPi);
		if(json != null) {
			// The first unread reply shows the push text itself; later ones are summed up as a
			// count. Example: a stored count of 2 becomes 3, and the text says there are 3 new
			// replies.
			if(numMessages == 1) {
				builder.setContentText(json.optString("alert"));
			} else{
				builder.setContentText("你有" + numMessages + "条新回复");
			}
		} else{
			builder.setContentText("你有" + numMessages + "条新回复");
		}
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each reply replace the previous reply notification instead of stacking.
		notificationManager.notify(OPEN_MAILBOX_NOTIFY_ID, builder.build());
	}
	
	/**
	 * 反馈通知，在通知栏显示，并自动定向到相应页面
	 */
	private void feedback(Context context, JSONObject json) {
		SharedPreferences noticePrefs = context.getSharedPreferences("open_mailbox_receiver", Context.MODE_PRIVATE);
		// Taking the larger of the in-memory and stored ids and adding one keeps ids rising across
		// restarts. Example: a static 1 and a stored 4 give 5, which is saved.
		notice_id = Math.max(notice_id, noticePrefs.getInt("notice_id", 1)) + 1;
		noticePrefs.edit().putInt("notice_id", notice_id).apply();
		
		Intent resultIntent = null;
		
		switch (json.optInt("type")) {
		
		case FEEDBACK:
			resultIntent = new Intent(context, FeedbackDetailActivity.class);
			resultIntent.putExtra("scenery_id", json.optLong("sId"));
			resultIntent.putExtra("faq_id", json.optLong("fId"));
			break;
		case TOPIC:
			resultIntent = new Intent(context, TopicDetailActivity.class);
			resultIntent.putExtra("topic_id", json.optLong("tId"));
			resultIntent.putExtra("group_id", json.optLong("gId"));
			break;
		case GROUP:
			resultIntent = new Intent(context, GroupActivity.class);
			resultIntent.putExtra("groupId", json.optLong("gId"));
			break;
		case EVENT_THEME:
			resultIntent = new Intent(context, WebViewActivity.class);
			resultIntent.putExtra("url", "http://wap.travel.example/event/sight/list?event_id=" + json.optString("eId"));
			resultIntent.putExtra("title", "精彩专题");
			resultIntent.putExtra("showBanner", true);
			break;
		case SIGHT_DETAIL:
			resultIntent = new Intent(context, SightDetailActivity.class);
			resultIntent.putExtra("sight_id", json.optLong("sightId"));
			break;
		case THEME : //专题列表页面
			resultIntent = new Intent(context, ThemeActivity.class);
			resultIntent.putExtra("theme_id", json.optString("themeId"));
			resultIntent.putExtra("theme", json.optString("themeName"));
			resultIntent.putExtra("mode", "theme");
			break;
		case SEARCH_KEYWORD:
			resultIntent = new Intent(context, SearchResultActivity.class);
			resultIntent.putExtra("keyword", json.optString("keyword"));
			resultIntent.putExtra("mode", "search");
			break;
		default:
			resultIntent = new Intent(context, MainActivity.class);
			break;
		}
		
		// If the target activity is already in the task, the activities above it are cleared when
		// it is opened.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The rising request code and FLAG_CANCEL_CURRENT give each notification its own pending
		// intent, so its extras are not mixed with those of earlier notifications.
		PendingIntent pi = PendingIntent.getActivity(context, notice_id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notify_small).setNumber(0)
				.setContentTitle("景点特价门票").setAutoCancel(true)
				.setContentIntent(pi)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setContentText(json.optString("alert"));
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Using notice_id as the notification id lets feedback notifications stack rather than
		// replace one another.
		notificationManager.notify(notice_id, builder.build());
	}
}
