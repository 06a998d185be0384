/*
 * Robolectric tests of the favourites screen, with the sight and restaurant tabs. Each test first
 * logs in and sets server-side favourites through favourite(), then drives the app: profile tab,
 * the 收藏 row, the started intent, and a FavListActivity built from that intent. The helper list()
 * finds each tab's ListView among the child fragments. rows() and row() count and render data rows
 * only, leaving out headers and footers. The first test keeps the activity controller so it can
 * pause and resume the screen after un-favouriting, which must reload the list.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** My favourites, from the profile tab's 收藏. */
public class FavouritesTest extends AppTestBase {

	/**
	 * Favourites are set on the server before MainActivity opens, so the first load of each tab
	 * already sees one sight and one restaurant.
	 */
	@Test
	public void favouritesListSightsAndRestaurantsOpenThemAndReloadOnResume() throws Exception {
		logIn("13800000001", "123456");
		favourite("sight", "sight_id", "1002", "1");
		favourite("restaurant", "restaurant_id", "501", "1");
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		ListView profile = (ListView) main.findViewById(R.id.list);
		// Row 2 of the profile menu is the favourites entry; its text ends in a newline as textOf
		// renders it.
		assertEquals("收藏\n", textOf(profile.getChildAt(2)));
		clickItem(profile, 2);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FavListActivity.class.getName(), open.getComponent().getClassName());
		// Building from the captured intent gives the activity the extras the profile tab put in
		// it, and setup() takes it to resumed; the controller is kept for the pause and resume at
		// the end.
		ActivityController<FavListActivity> controller = Robolectric.buildActivity(FavListActivity.class, open).setup();
		FavListActivity favs = controller.get();
		ListView sights = list(favs, SightFavListFragment.class);
		ListView restaurants = list(favs, RestaurantFavListFragment.class);
		// The two tabs load on their own, so both counts must reach one before any row text is
		// read.
		waitUntil(() -> rows(sights) == 1 && rows(restaurants) == 1);
		assertTrue(textOf(favs).startsWith("返回\n收藏\n景点\n餐馆\n"));
		assertEquals("西湖\n杭州市西湖区龙井路1号\n0元\n", textOf(row(sights)));
		assertTrue(textOf(row(restaurants)).startsWith("楼外楼\n人均150\n"));

		// clickItem takes a ListView position that includes headers, so the header count is the
		// first data row: with one header, position 1.
		clickItem(sights, sights.getHeaderViewsCount());
		Intent sight = shadowOf(favs).getNextStartedActivity();
		assertEquals(SightDetailActivity.class.getName(), sight.getComponent().getClassName());
		// The sight id is read as a long and the restaurant id below as an int; a getter of the
		// wrong type returns the default 0 and the assertion fails.
		assertEquals(1002L, sight.getLongExtra("sight_id", 0));
		clickItem(restaurants, restaurants.getHeaderViewsCount());
		Intent restaurant = shadowOf(favs).getNextStartedActivity();
		assertEquals(RestaurantDetailActivity.class.getName(), restaurant.getComponent().getClassName());
		assertEquals(501, restaurant.getIntExtra("restaurant_id", 0));

		// Un-favourited in the detail screen: back on the list, the row is gone.
		favourite("sight", "sight_id", "1002", "0");
		// Pausing and resuming stands for coming back from the detail screen; the resume must
		// query again, so the un-favourited sight's row drops to zero.
		controller.pause().resume();
		waitUntil(() -> rows(sights) == 0);
	}

	/**
	 * With no favourites, the sight tab shows its empty panel; touching it after a favourite is
	 * added must reload the list and hide the panel.
	 */
	@Test
	public void anEmptyListShowsTheEmptyPanelAndATouchReloads() throws Exception {
		logIn("13800000001", "123456");
		// A null intent starts the screen with no extras, as opening it from outside the profile
		// menu would.
		FavListActivity favs = start(FavListActivity.class, null);
		ListView sights = list(favs, SightFavListFragment.class);
		// status_empty sits inside the list's empty view; its visibility, not the empty view's,
		// shows the loaded-but-empty state.
		View empty = sights.getEmptyView().findViewById(R.id.status_empty);
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("这里还什么都没有,点击刷新\n", textOf(sights.getEmptyView()));

		favourite("sight", "sight_id", "1001", "1");
		// An ACTION_UP touch at (0,0) is dispatched rather than a click, because the panel reloads
		// on touch.
		empty.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> rows(sights) == 1);
		assertTrue(textOf(row(sights)).startsWith("灵隐寺\n"));
		// Once a row is in, the list hides its empty view itself.
		assertEquals(View.GONE, sights.getEmptyView().getVisibility());
	}

	/** Favourites an item (fav "1") or drops it ("0") for the logged-in user, as the detail screens do. */
	private void favourite(String kind, String key, String id, String fav) throws Exception {
		// The session id comes from ProfileConstant, so logIn must run first; the id and fav value
		// go to the server as strings.
		call("/user/favorite/" + kind, "session_id", ProfileConstant.getInstance(app).getSessionid(), key, id, "fav", fav);
	}

	/** The list shown by the given tab of the favourites screen. */
	private static ListView list(FavListActivity favs, Class<?> tab) {
		// The favourites screen holds one top-level fragment whose child fragments are the tabs;
		// index 0 of the activity's fragments is taken to be that container.
		for (Fragment page : favs.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
			if (tab.isInstance(page)) {
				return (ListView) page.getView().findViewById(R.id.fav_list);
			}
		}
		// No tab of the given class was found, so the test fails here rather than on a null list.
		throw new AssertionError("no tab " + tab.getSimpleName());
	}

	private static int rows(ListView list) {
		// For example, a count of 3 with one header and one footer leaves 1 data row.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list) {
		// Renders the first data row fresh through the adapter, with no convertView, so the row
		// need not be laid out on screen.
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}
}
