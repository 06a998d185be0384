/*
 * Exercises the forum against the test server. It covers the forum tab's group list and a group's
 * topic list, with paging on scroll, pull-to-refresh, the banner refresh button and a banner link
 * into another group. It also covers a topic's replies, with filtering, picture saving and
 * sharing. The helpers count and read rows past the list's header views and drive scrolling,
 * dragging and popups through Robolectric's shadows and main looper. The last test checks that a
 * forum request's handler still gets its finish call across garbage collections.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.http.MBRestClient;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.widget.MBListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Browse the forum's groups and a group's topics; read a topic. */
public class ForumTest extends AppTestBase {

	/**
	 * Counts only data rows by taking header and footer views, such as the loading footer, off the
	 * adapter's count; a list with no adapter yet counts as 0.
	 */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Position counts from the first data row; the view is built fresh from the adapter, so rows
	 * off screen can be read as well.
	 */
	private static String row(ListView list, int position) {
		return textOf(list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list));
	}

	/** Flings to the list's end: the list asks for more once the scroll comes to rest there. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last item moves the list, but the load hangs on the scroll listener, so
		// the idle state is sent to it by hand.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ShadowLooper.idleMainLooper();
	}

	/** Drags the list down from its top, past the point where it refreshes. */
	private static void pullDown(ListView list) {
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		// All events share the down time t, and event times rise with y. The moves run from 40 to
		// 700 in steps of 30, which is 23 moves, and end with an up at 700.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 700; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
		ShadowLooper.idleMainLooper();
	}

	private static View popup() {
		// Gives the content of the most recently shown popup, so each call must come after the
		// click that opens it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void forumTabOpensAGroupsTopicsWhichPageAndRefresh() throws Exception {
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_event));
		Fragment forum = main.getSupportFragmentManager().findFragmentByTag("forum");
		MBListView groups = (MBListView) forum.getView().findViewById(R.id.forum_list);
		// The server's group list holds three groups; waitUntil polls until their rows arrive.
		waitUntil(() -> rows(groups) == 3);
		String screen = textOf(forum.getView());
		assertTrue(screen, screen.contains("旅游吧") && screen.contains("摄影吧") && screen.contains("美食吧"));

		// Clicking at the header count picks the first data row, here 旅游吧.
		clickItem(groups, groups.getHeaderViewsCount());
		GroupActivity group = follow(main, GroupActivity.class);
		MBListView topics = (MBListView) group.findViewById(R.id.forum_list);
		waitUntil(() -> rows(topics) == 10);
		assertTrue(textOf(group).contains("旅游吧"));
		assertTrue(row(topics, 0).contains("杭州三日游攻略（置顶）"));
		assertTrue(row(topics, 1).contains("九溪徒步"));
		// A next page that fails is asked for again on the next scroll.
		MBRestClient.BASE_URL = server.baseUrl() + "/unreachable";
		scrollToEnd(topics);
		waitUntil(() -> topics.findViewById(R.id.loading_footer_progressbar).getVisibility() != View.VISIBLE);
		MBRestClient.BASE_URL = server.baseUrl();
		scrollToEnd(topics);
		// After the retry, the second page adds two topics, for 12 rows.
		waitUntil(() -> rows(topics) == 12);
		assertTrue(row(topics, 11).contains("苏州园林哪个最值得看"));

		// A topic is posted straight to the server under a signed-in session, so the refresh has
		// something new. The reload of page one stays at 10 rows, with the new topic at row 1
		// below the pinned one.
		String session = sessionOf("13800000001", "123456");
		call("/baade/group/topic/add", "session_id", session, "group_id", "2", "title", "西湖骑行", "content", "环湖一圈");
		pullDown(topics);
		waitUntil(() -> rows(topics) == 10 && row(topics, 1).contains("西湖骑行"));
		call("/baade/group/topic/add", "session_id", session, "group_id", "2", "title", "龙井问茶", "content", "春茶上市");
		click(group.findViewById(R.id.banner_refresh));
		// The check accepts 龙井问茶 in row 1 or row 2.
		waitUntil(() -> rows(topics) == 10 && (row(topics, 1) + row(topics, 2)).contains("龙井问茶"));
		click(group.findViewById(R.id.group_back));
		assertTrue(group.isFinishing());

		// The forum's first banner links to crazysight://group/?group_id=3.
		waitUntil(() -> forum.getChildFragmentManager().getFragments() != null && forum.getChildFragmentManager().getFragments().get(0).getView() != null);
		// Clicking the first banner page opens the 摄影吧 group from its link; that group lists two
		// topics.
		click(forum.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.click_bg));
		GroupActivity photos = follow(main, GroupActivity.class);
		MBListView photoTopics = (MBListView) photos.findViewById(R.id.forum_list);
		waitUntil(() -> rows(photoTopics) == 2);
		assertTrue(textOf(photos).contains("摄影吧"));
		assertTrue(row(photoTopics, 0).contains("西溪芦花") && row(photoTopics, 1).contains("断桥残雪"));
	}

	@Test
	public void aTopicShowsItsRepliesFiltersSavesAPictureAndShares() throws Exception {
		// The groupId and groupName extras open the group directly, without the forum tab.
		Intent open = new Intent(app, GroupActivity.class).putExtra("groupId", 2L).putExtra("groupName", "旅游吧");
		GroupActivity group = start(GroupActivity.class, open);
		MBListView topics = (MBListView) group.findViewById(R.id.forum_list);
		waitUntil(() -> rows(topics) == 10);
		clickItem(topics, topics.getHeaderViewsCount());
		TopicDetailActivity topic = follow(group, TopicDetailActivity.class);
		MBListView list = (MBListView) topic.findViewById(R.id.topic_detail_list);
		// Row 0 is the topic itself, marked 楼主, followed by ten replies; scrolling to the end
		// loads two more, for 13 rows.
		waitUntil(() -> rows(list) == 11);
		assertTrue(row(list, 0).contains("杭州三日游攻略（置顶）") && row(list, 0).contains("楼主"));
		assertTrue(row(list, 1).contains("收藏了，下个月就去") && row(list, 1).contains("沙发"));
		assertTrue(row(list, 3).contains("@小疯客服"));
		scrollToEnd(list);
		waitUntil(() -> rows(list) == 13);
		assertTrue(row(list, 12).contains("玩得开心就好") && row(list, 12).contains("12楼"));

		// Each choice in the more menu reloads the replies, and the waits take the more button's
		// return to visible as the end of that reload.
		View more = topic.findViewById(R.id.banner_more);
		click(more);
		click(popup().findViewById(R.id.topic_host_parent));
		waitUntil(() -> more.getVisibility() == View.VISIBLE);
		// The host filter leaves the 5 rows by 背包客阿花. Newest puts the 12楼 reply at row 1, and all
		// puts the first reply back there.
		assertEquals(5, rows(list));
		for (int i = 0; i < 5; i++) {
			assertTrue(row(list, i).contains("背包客阿花"));
		}
		click(more);
		click(popup().findViewById(R.id.topic_new_parent));
		waitUntil(() -> more.getVisibility() == View.VISIBLE);
		assertEquals(11, rows(list));
		assertTrue(row(list, 1).contains("玩得开心就好"));
		click(more);
		click(popup().findViewById(R.id.topic_all_parent));
		waitUntil(() -> more.getVisibility() == View.VISIBLE);
		assertEquals(11, rows(list));
		assertTrue(row(list, 1).contains("收藏了，下个月就去"));

		// Scrolling back to the top puts the topic row on screen as a child view; its picture
		// shows once loaded, and a long click on it opens the save popup.
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		View picture = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.img_bg);
		waitUntil(() -> picture.getVisibility() == View.VISIBLE);
		picture.performLongClick();
		click(popup().findViewById(R.id.img_save));
		// The 600 ms let the save finish before the toast is read.
		runFor(600);
		assertEquals("保存成功", toast());

		click(topic.findViewById(R.id.share));
		click(popup().findViewById(R.id.share_to_yourfriend));
		// Sharing to a friend starts the app's WXEntryActivity.
		Intent wx = shadowOf(topic).getNextStartedActivity();
		assertEquals("com.lorvenia.crazysight.wxapi.WXEntryActivity", wx.getComponent().getClassName());
	}

	/** A forum request's answer still comes when a garbage collection runs while it is on its way. */
	@Test
	public void aForumRequestsAnswerOutlivesAGarbageCollection() throws Exception {
		boolean[] finished = {false};
		// The anonymous handler is kept in no local variable, so only the request's own references
		// keep it reachable through 20 gc calls 100 ms apart.
		HTTPREQ.GROUP_LIST.forumExecute("", null, new MBJsonHttpResponseHandler(app) {
			@Override
			protected void onMBRequestFinish() {
				finished[0] = true;
			}
		});
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			System.gc();
		}
		waitUntil(() -> finished[0]);
	}
}
