/*
 * Robolectric tests of forum posting against the test server. They reply to a topic and to a
 * floor, with and without a picture, post a new topic capped at five pictures, and delete a topic
 * and a FAQ question as their author. openTopic and openGroup start a screen and wait for its
 * first load. rows() and row() count and render data rows without headers and footers. pickPicture
 * plays the gallery's part by handing back a PNG file. After the UI calls, several tests check the
 * server's data directly through call().
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Reply to a topic or a floor, post a new topic, delete a topic or a question. */
public class ForumPostTest extends AppTestBase {

	/**
	 * Both extras go in: the topic id picks the topic, and the group id 2 matches the group opened
	 * in the other tests.
	 */
	private TopicDetailActivity openTopic(long topicId) throws Exception {
		Intent open = new Intent(app, TopicDetailActivity.class).putExtra("topic_id", topicId).putExtra("group_id", 2L);
		TopicDetailActivity topic = start(TopicDetailActivity.class, open);
		ListView list = (ListView) topic.findViewById(R.id.topic_detail_list);
		// Returns only after the first load, so callers can read rows and click reply icons at
		// once.
		waitUntil(() -> rows(list) > 0);
		return topic;
	}

	private static int rows(ListView list) {
		// Before the first answer the list has no adapter; counting that as 0 keeps the wait
		// condition from throwing.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String row(ListView list, int position) {
		// The position counts data rows from 0: with one header, position 2 renders adapter index
		// 3.
		return textOf(list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list));
	}

	private static void enter(EditText box) {
		// Only a key-down Enter is sent, which the comment box treats as send; idling the main
		// looper runs what that posted before the next assertion.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper();
	}

	/** Picks a picture from the gallery through the app's picker, as the gallery would answer. */
	private void pickPicture(Activity screen, View button, String name) throws Exception {
		click(button);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xc));
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/**
	 * Topic 102 starts with two data rows; a floor reply makes three and a picture reply makes
	 * four, and the server then lists three comments.
	 */
	@Test
	public void replyingToAFloorAndWithAPictureReloadsTheTopic() throws Exception {
		logIn("13800000001", "123456");
		TopicDetailActivity topic = openTopic(102);
		ListView list = (ListView) topic.findViewById(R.id.topic_detail_list);
		EditText box = (EditText) topic.findViewById(R.id.topic_detail_comment);
		assertEquals(2, rows(list));

		// Data row 1 is the second floor; its reply icon sets the box's hint to that floor
		// author's name.
		click(list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.forum_detail_reply_icon));
		assertEquals("@背包客阿花", box.getHint().toString());
		box.setText("荷花季几月？");
		enter(box);
		waitUntil(() -> "回复成功".equals(toast()));
		// After the toast, time is moved on 600 ms before waiting for the reloaded list.
		runFor(600);
		waitUntil(() -> rows(list) == 3);
		// The new row must carry the text, the quoted author and the floor label together.
		assertTrue(row(list, 2).contains("荷花季几月？") && row(list, 2).contains("@背包客阿花") && row(list, 2).contains("板凳"));

		pickPicture(topic, topic.findViewById(R.id.topic_detail_pick_picture), "lotus.png");
		// Clearing toasts makes the wait below need a new 回复成功, not the one left by the first
		// reply.
		ShadowToast.reset();
		// The box still holds the first reply's text, so Enter sends that text again with the
		// picked picture.
		enter(box);
		waitUntil(() -> "回复成功".equals(toast()));
		runFor(600);
		waitUntil(() -> rows(list) == 4);
		View picture = list.getAdapter().getView(list.getHeaderViewsCount() + 3, null, list).findViewById(R.id.forum_detail_comment_image);
		assertEquals(View.VISIBLE, picture.getVisibility());
		JsonArray replies = call("/baade/group/comment/list/", "topic_id", "102", "show_type", "1", "page", "1").getAsJsonArray("result");
		assertEquals(3, replies.size());
		// The first comment's id equals the second comment's reply_comment_id, so the floor reply
		// points at the floor it answered.
		assertEquals(replies.get(0).getAsJsonObject().get("comment_id"), replies.get(1).getAsJsonObject().get("reply_comment_id"));
		assertTrue(replies.get(2).getAsJsonObject().has("image_url"));
	}

	/**
	 * When logged out, an empty reply is refused with a toast and no screen. A typed reply opens
	 * login instead of sending.
	 */
	@Test
	public void anEmptyReplyIsRefusedAndALoggedOutReplyOpensTheLoginScreen() throws Exception {
		TopicDetailActivity topic = openTopic(102);
		EditText box = (EditText) topic.findViewById(R.id.topic_detail_comment);
		enter(box);
		assertEquals("请输入内容", toast());
		assertNull(shadowOf(topic).getNextStartedActivity());

		box.setText("在吗");
		enter(box);
		assertEquals(LoginActivity.class.getName(), shadowOf(topic).getNextStartedActivity().getComponent().getClassName());
		// The topicDetail fragment is not found, so no request was made.
		assertNull(topic.getSupportFragmentManager().findFragmentByTag("topicDetail"));
	}

	private GroupActivity openGroup() throws Exception {
		Intent open = new Intent(app, GroupActivity.class).putExtra("groupId", 2L).putExtra("groupName", "旅游吧");
		GroupActivity group = start(GroupActivity.class, open);
		ListView topics = (ListView) group.findViewById(R.id.forum_list);
		// The first page of group 2 is expected to hold ten topics.
		waitUntil(() -> rows(topics) == 10);
		return group;
	}

	/**
	 * Six pictures are picked for a new topic: the sixth is refused, and the server keeps five.
	 */
	@Test
	public void aNewTopicWithFivePicturesIsPostedAndTheGroupReloads() throws Exception {
		logIn("13800000002", "123456");
		GroupActivity group = openGroup();
		ListView topics = (ListView) group.findViewById(R.id.forum_list);
		click(group.findViewById(R.id.banner_action));
		NewTopicActivity post = follow(group, NewTopicActivity.class);
		((EditText) post.findViewById(R.id.new_topic_title)).setText("灵隐寺攻略");
		((EditText) post.findViewById(R.id.new_topic_content)).setText("早上七点前到，人少");
		for (int i = 1; i <= 6; i++) {
			pickPicture(post, post.findViewById(R.id.new_topic_pick_picture), "p" + i + ".png");
		}
		// This toast comes from the sixth pick; the first five are accepted without one.
		assertEquals("最多上传5张图片", toast());

		click(post.findViewById(R.id.banner_action_text));
		waitUntil(() -> "发表成功".equals(toast()));
		runFor(600);
		// On success the new-topic screen finishes itself.
		assertTrue(post.isFinishing());
		waitUntil(() -> row(topics, 1).contains("灵隐寺攻略"));
		// The server's second topic on page 1 is the new one, the same slot row(topics, 1) shows.
		JsonObject made = call("/baade/group/topic/list/", "group_id", "2", "page", "1").getAsJsonArray("result").get(1).getAsJsonObject();
		assertEquals("早上七点前到，人少", made.get("content").getAsString());
		assertEquals(5, made.getAsJsonArray("image_list").size());
	}

	/**
	 * Posting needs a login first, then a title, then content, checked in that order before any
	 * request.
	 */
	@Test
	public void aNewTopicNeedsALoginATitleAndContent() throws Exception {
		GroupActivity group = openGroup();
		click(group.findViewById(R.id.banner_action));
		assertEquals(LoginActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());

		logIn("13800000002", "123456");
		click(group.findViewById(R.id.banner_action));
		NewTopicActivity post = follow(group, NewTopicActivity.class);
		click(post.findViewById(R.id.banner_action_text));
		assertEquals("标题不能为空", toast());
		((EditText) post.findViewById(R.id.new_topic_title)).setText("灵隐寺攻略");
		click(post.findViewById(R.id.banner_action_text));
		assertEquals("内容不能为空", toast());
		// No newTopic fragment was added, so neither refusal reached the server.
		assertNull(post.getSupportFragmentManager().findFragmentByTag("newTopic"));
	}

	/**
	 * User 2 sees no delete option on topic 112 or on question 301. User 1, their author, deletes
	 * both, and the server then answers 404 for each.
	 */
	@Test
	public void theAuthorDeletesATopicOrAQuestionThroughItsDeleteButtonAndOthersHaveNone() throws Exception {
		logIn("13800000002", "123456");
		click(openTopic(112).findViewById(R.id.banner_more));
		// The popup comes from the application's shadow, which records the latest popup window for
		// the app.
		assertEquals(View.GONE, shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.topic_delete_parent).getVisibility());
		FeedbackDetailActivity others = start(FeedbackDetailActivity.class, question(301));
		waitUntil(() -> rows((ListView) others.findViewById(R.id.feedback_detail_list)) > 0);
		assertEquals(View.GONE, others.findViewById(R.id.feedback_detail_delete).getVisibility());

		logIn("13800000001", "123456");
		GroupActivity group = openGroup();
		ListView topics = (ListView) group.findViewById(R.id.forum_list);
		// Row 1 of the group is the topic about to be deleted, with one data row in its detail.
		assertTrue(row(topics, 1).contains("九溪徒步"));
		clickItem(topics, topics.getHeaderViewsCount() + 1);
		TopicDetailActivity topic = follow(group, TopicDetailActivity.class);
		ListView list = (ListView) topic.findViewById(R.id.topic_detail_list);
		waitUntil(() -> rows(list) == 1);
		click(topic.findViewById(R.id.banner_more));
		click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.topic_delete_parent));
		// Idling lets the confirm dialog opened by the delete option show before it is looked up.
		ShadowLooper.idleMainLooper();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_ok));
		waitUntil(() -> "删除成功".equals(toast()));
		assertTrue(topic.isFinishing());
		waitUntil(() -> !row(topics, 1).contains("九溪徒步"));
		// After the reload the next topic moves up into row 1.
		assertTrue(row(topics, 1).contains("颐和园半日游"));
		assertEquals(404, call("/baade/group/topic/detail/", "topic_id", "112").get("status").getAsInt());

		FeedbackDetailActivity mine = start(FeedbackDetailActivity.class, question(301));
		View delete = mine.findViewById(R.id.feedback_detail_delete);
		// The delete button turns visible only after the question loads and the author matches.
		waitUntil(() -> delete.getVisibility() == View.VISIBLE);
		click(delete);
		ShadowLooper.idleMainLooper();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_ok));
		waitUntil(() -> mine.isFinishing());
		assertEquals("删除成功", toast());
		assertEquals(404, call("/faq/topic/detail/", "faq_id", "301").get("status").getAsInt());
	}

	/**
	 * Builds the question intent: the FAQ id picks the question, and the scenery id 1001 goes with
	 * it.
	 */
	private Intent question(long faqId) {
		return new Intent(app, FeedbackDetailActivity.class).putExtra("scenery_id", 1001L).putExtra("faq_id", faqId);
	}
}
