/*
 * Exercises MainActivity's home tab list, its error panel and the tab bar, with three static
 * helpers that NearbyTest and Launcher also call. scrollToEnd fakes a finished scroll by calling
 * the list's own listener methods, rows counts data rows, and saysNoMore inspects the footer view.
 * The paging test expects a first page of ten, a second page of three, and then the footer's
 * no-more marker.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lorvenia.crazysight.server.StubServer;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.widget.MBAbsListView;

import org.junit.Test;

/** The city's hot sights on the home tab, and the main screen's tab bar, back and update check. */
public class MainScreenTest extends AppTestBase {

	/** Scrolls the list to its last row and lets it come to rest, as a finger would. */
	static void scrollToEnd(MBAbsListView list) {
		// Calls both listener methods directly, in the order a finished scroll delivers them;
		// first visible 1 plus visible count total - 1 equals total, so the last item is in view,
		// e.g. onScroll(list, 1, 11, 12).
		int total = list.getAdapter().getCount();
		list.onScroll(list, 1, total - 1, total);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static int rows(ListView list) {
		// Adapter count minus header and footer views; e.g. 12 adapter items with one header and
		// one footer give 10 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static boolean saysNoMore(ListView list) {
		// The last adapter position is the footer; it is built afresh with a null convertView and
		// its no-more view's visibility is read.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return footer.findViewById(R.id.loading_footer_no_more).getVisibility() == View.VISIBLE;
	}

	@Test
	public void homeTabPagesThroughTheCitysHotSightsUnderItsBanner() throws Exception {
		MainActivity main = openMain();
		MBAbsListView list = (MBAbsListView) main.findViewById(R.id.pull_to_refresh_listview);
		ViewPager banner = (ViewPager) main.findViewById(R.id.pager);
		waitUntil(() -> rows(list) == 10 && banner.getAdapter().getCount() > 0);
		assertEquals(View.GONE, main.findViewById(R.id.hot_sight_bg_progress).getVisibility());
		String home = textOf(main);
		assertTrue(home, home.contains("杭州") && home.contains("灵隐寺") && home.contains("元起"));

		// The first scroll to the end adds three rows, 13 in all, without the no-more marker; the
		// second finds nothing left, so the marker shows and the count stays 13.
		scrollToEnd(list);
		waitUntil(() -> rows(list) == 13);
		assertFalse(saysNoMore(list));
		scrollToEnd(list);
		waitUntil(() -> saysNoMore(list));
		assertEquals(13, rows(list));
	}

	@Test
	public void aNetworkErrorShowsTheErrorPanelAndATapReloads() throws Exception {
		// The port is kept so the server can restart at the same address; stopping it first makes
		// the initial hot-sight load fail.
		int port = server.port();
		server.stop();
		MainActivity main = openMain();
		View error = main.findViewById(R.id.status_city_hot_sight).findViewById(R.id.status_network_error);
		waitUntil(() -> error.getVisibility() == View.VISIBLE);

		server = StubServer.start(port);
		// Tapping the error panel retries, and the list fills once the restarted server answers.
		click(error);
		ListView list = (ListView) main.findViewById(R.id.pull_to_refresh_listview);
		waitUntil(() -> rows(list) == 10);
	}

	@Test
	public void theTabBarSwitchesTabsAndBackTwiceLeaves() throws Exception {
		MainActivity main = openMain();
		View home = main.findViewById(R.id.item_city_hot);
		View forum = main.findViewById(R.id.item_event);
		assertTrue(home.isSelected());

		click(forum);
		assertTrue(forum.isSelected());
		assertFalse(home.isSelected());
		waitUntil(() -> textOf(main).contains("旅游吧"));
		assertFalse(textOf(main).contains("灵隐寺"));
		click(main.findViewById(R.id.item_profile));
		assertTrue(textOf(main).contains("注册/登录"));

		// The start-up update check finds no update and says nothing.
		runFor(1000);
		assertNull(toast());
		// The first back press only shows the prompt and keeps the activity; the second, straight
		// after, finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
