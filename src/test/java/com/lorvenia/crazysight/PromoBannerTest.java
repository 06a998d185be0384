/*
 * Taps banners on the home and forum tabs and checks where each leads, and feeds in-page links to
 * the web screen's WebViewClient. openHome sets the main field, and tab reads it to find a tab
 * fragment by class among those the activity's fragment manager holds. tapBanner looks pages up by
 * their ViewPager fragment tags, and page reads the URL the WebView last loaded. The second test
 * adds bare PromoBannerFragment instances to check the no-link and no-title cases.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Open a promotion banner or an in-app web page. */
public class PromoBannerTest extends AppTestBase {

	private MainActivity main;

	private void openHome() {
		main = openMain();
	}

	private Fragment tab(Class<? extends Fragment> type) {
		// Returns the first fragment of the given class, or null if none is attached.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	/** Swipes the tab's banner pager to the page, once the server's banners are in, and taps it. */
	private void tapBanner(Fragment tab, int pagerId, int page) throws Exception {
		// Banner pages are child fragments of the tab, so their presence means the server's
		// banners have arrived.
		waitUntil(() -> tab.getChildFragmentManager().getFragments().size() > 0);
		((ViewPager) tab.getView().getRootView().findViewById(pagerId)).setCurrentItem(page);
		// The lookup follows the tag format FragmentPagerAdapter gives its pages,
		// android:switcher:<pager id>:<position>, after the pager has moved to that page.
		Fragment banner = tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + page);
		click(banner.getView().findViewById(R.id.click_bg));
	}

	/** The web screen's page, as its WebView was told to load it. */
	private static String page(WebViewActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void bannersOpenTheirPageSightAndTopic() throws Exception {
		openHome();
		tapBanner(tab(CityHotSightFragment.class), R.id.pager, 0);
		WebViewActivity web = follow(main, WebViewActivity.class);
		// The link carries its title percent-encoded; the web screen shows it decoded.
		assertEquals(server.baseUrl() + "/page/1?title=%E7%81%B5%E9%9A%90%E7%A5%88%E7%A6%8F%E5%AD%A3", page(web));
		assertTrue(textOf(web).contains("灵隐祈福季"));
		assertEquals(View.VISIBLE, web.findViewById(R.id.right_refresh).getVisibility());

		// Links inside the page, as the WebView hands them on (percent-escaped).
		WebView webView = (WebView) web.findViewById(R.id.webView);
		String event = "http://wap.travel.example/event/sight/list?event_id=1&title=%E5%A4%8F%E6%97%A5%E7%89%B9%E6%83%A0";
		// An http link is opened in a new web screen with the same URL.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, event);
		assertEquals(event, page(follow(web, WebViewActivity.class)));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"crazysight://PlaceDetailViewController/%E8%A5%BF%E6%B9%96/?sightId=1002");
		Intent lake = shadowOf(web).getNextStartedActivity();
		assertEquals(1002, lake.getLongExtra("sight_id", 0));
		assertEquals("西湖", lake.getStringExtra("sight_name"));

		tapBanner(tab(CityHotSightFragment.class), R.id.pager, 1);
		// The second home banner starts a sight detail carrying the sight's name; the test starts
		// it by hand to check that it loads.
		Intent sight = shadowOf(main).getNextStartedActivity();
		assertEquals("西溪国家湿地公园", sight.getStringExtra("sight_name"));
		SightDetailActivity detail = start(SightDetailActivity.class, sight);
		waitUntil(() -> textOf(detail).contains("西溪国家湿地公园"));

		click(main.findViewById(R.id.item_event));
		// Page 1 of the forum banner opens a topic.
		tapBanner(tab(ForumFragment.class), R.id.forum_pager, 1);
		TopicDetailActivity topic = follow(main, TopicDetailActivity.class);
		waitUntil(() -> textOf(topic).contains("杭州三日游攻略（置顶）"));
		assertTrue(textOf(topic).contains("帖子详情"));
	}

	@Test
	public void bannerWithoutLinkDoesNothingAndWithoutTitleIsAnEvent() throws Exception {
		openHome();
		// The fragments are built directly so their link and title can be empty.
		Fragment inert = PromoBannerFragment.newInstance("", "", "", true);
		Fragment untitled = PromoBannerFragment.newInstance("", "http://wap.travel.example/event/sight/list?event_id=1", "", true);
		main.getSupportFragmentManager().beginTransaction().add(R.id.content, inert).add(R.id.content, untitled).commit();
		ShadowLooper.idleMainLooper();

		click(inert.getView().findViewById(R.id.click_bg));
		// With no link, a tap starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		click(untitled.getView().findViewById(R.id.click_bg));
		WebViewActivity web = follow(main, WebViewActivity.class);
		assertEquals("http://wap.travel.example/event/sight/list?event_id=1", page(web));
		// With a link but no title, the web screen shows a title containing 活动.
		assertTrue(textOf(web).contains("活动"));
	}
}
