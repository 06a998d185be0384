/*
 * Drives the mailbox through the app's screens and through simulated push broadcasts. The first
 * test seeds two replies by calling the server as one user, then logs in as another and checks the
 * rows and where each row leads. The other two tests send JSON payloads with push, read the
 * resulting notification through the Robolectric shadow of NotificationManager, and start the
 * activity its content intent carries. The helpers keep no state of their own; they only read the
 * app and the tray.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** The mailbox, from the profile tab's 我的信箱, and the push notifications that lead to it. */
public class MailboxTest extends AppTestBase {

	@Test
	public void mailboxListsRepliesAndOpensTheTopicOrTheQuestion() throws Exception {
		// 13800000001 answers 13800000002's topic 101, then the question 302.
		String other = sessionOf("13800000001", "123456");
		// The replies are added through the server's API as the other user, so they already exist
		// when the mailbox first loads, and the topic comment goes in first.
		call("/baade/group/comment/add", "session_id", other, "group_id", "2", "topic_id", "101", "content", "攻略很实用");
		call("/faq/comment/add", "session_id", other, "scenery_id", "1001", "faq_id", "302", "content", "早上七点开门");
		logIn("13800000002", "123456");
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		ListView profile = (ListView) main.findViewById(R.id.list);
		assertTrue(textOf(profile.getChildAt(3)).startsWith("我的信箱"));
		clickItem(profile, 3);
		MailboxActivity mailbox = follow(main, MailboxActivity.class);
		ListView list = (ListView) mailbox.findViewById(R.id.mailbox_list);
		// Counts only data rows by subtracting header and footer views, so the wait ends once both
		// replies are loaded.
		waitUntil(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		assertTrue(textOf(mailbox).contains("我的信箱"));
		// Adapter positions include headers, so the first reply sits at index
		// getHeaderViewsCount(); the question reply, added last, is expected on top.
		int first = list.getHeaderViewsCount();
		// getView with a null convertView builds a fresh row, so its text does not depend on what
		// the list has laid out; the pattern expects the name, one line of any text, then the
		// reply.
		assertTrue(textOf(list.getAdapter().getView(first, null, list)).matches("游侠小明\n.+\n早上七点开门\n"));
		assertTrue(textOf(list.getAdapter().getView(first + 1, null, list)).matches("游侠小明\n.+\n攻略很实用\n"));

		// Tapping the question's reply opens the question detail and the topic's reply opens the
		// topic, both followed from the same mailbox screen.
		clickItem(list, first);
		FeedbackDetailActivity question = follow(mailbox, FeedbackDetailActivity.class);
		waitUntil(() -> textOf(question).contains("几点开门？"));
		clickItem(list, first + 1);
		TopicDetailActivity topic = follow(mailbox, TopicDetailActivity.class);
		waitUntil(() -> textOf(topic).contains("杭州三日游攻略"));
	}

	@Test
	public void aSecondReplyPushUpdatesTheOneNotificationThatOpensTheMailbox() throws Exception {
		// A type 6 payload posts a notification whose text is the alert.
		push("{\"type\":6,\"alert\":\"张三回复了你\"}");
		ShadowNotificationManager tray = tray();
		assertEquals(1, tray.size());
		assertEquals("景点特价门票", shadowOf(tray.getNotification(0)).getContentTitle().toString());
		assertEquals("张三回复了你", text(tray.getNotification(0)));
		// A second type 6 payload reuses that notification, so the tray still holds one, and its
		// text becomes a count of replies.
		push("{\"type\":6,\"alert\":\"李四回复了你\"}");
		assertEquals(1, tray.size());
		assertEquals("你有2条新回复", text(tray.getNotification(0)));

		// The saved intent of the pending intent is what tapping the notification would start.
		Intent open = shadowOf(tray.getNotification(0).contentIntent).getSavedIntent();
		assertEquals(MailboxActivity.class.getName(), open.getComponent().getClassName());
		// Opening the mailbox from that intent is expected to clear the tray and zero the stored
		// message count.
		start(MailboxActivity.class, open);
		assertEquals(0, tray.size());
		assertEquals(0, ProfileConstant.getInstance(app).getNumMessages());
	}

	@Test
	public void aGroupPushOpensThatGroup() throws Exception {
		// A type 8 payload carries gId; the group screen it opens must show that group's topics
		// and not a topic from another group.
		push("{\"type\":8,\"alert\":\"摄影吧有新帖\",\"gId\":3}");
		Notification notification = tray().getAllNotifications().get(0);
		assertEquals("摄影吧有新帖", text(notification));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
		GroupActivity group = start(GroupActivity.class, open);
		waitUntil(() -> textOf(group).contains("断桥残雪"));
		assertFalse(textOf(group).contains("杭州三日游攻略"));
	}

	/** Delivers a push as the AVOS push service does: the broadcast the manifest's receiver takes. */
	private void push(String json) {
		// setPackage limits delivery to this app's receivers; idling the main looper then runs the
		// receiver and whatever it posts before the tray is read.
		Intent intent = new Intent("com.lorvenia.crazysight.action.PUSH").setPackage(app.getPackageName());
		intent.putExtra("com.avos.avoscloud.Data", json);
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private ShadowNotificationManager tray() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String text(Notification notification) {
		return shadowOf(notification).getContentText().toString();
	}
}
