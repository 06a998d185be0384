/*
 * Covers the restaurant detail screen, reached from the nearby tab's third page or started
 * directly with an id and name. The logged-in test sets a location, finds the NearFragment among
 * the main activity's fragments, and taps the matching store row. It then builds the detail screen
 * from the captured intent, because its favourite notice needs window focus. That screen loads the
 * food picture wall in two pages, the second on scrolling to the end. It also offers a dial intent
 * and a favourite box whose state is checked on the server. The logged-out test checks that empty
 * fields hide their rows and that the favourite opens login.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A restaurant's details, its food pictures, and the favourite. */
public class RestaurantTest extends AppTestBase {

	@Test
	public void nearbyRestaurantWithItsDishesPhoneAndFavourite() throws Exception {
		logIn("13800000001", "123456");
		// The location must be set before the main activity opens so the nearby list is fetched
		// around it.
		setLocation(30.25, 120.15);
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_nearby));
		// The nearby tab's fragment is found by type among the fragment manager's fragments; if
		// several matched, the last one would be kept.
		NearFragment near = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof NearFragment) {
				near = (NearFragment) f;
			}
		}
		((ViewPager) near.getView().findViewById(R.id.near_content_pager)).setCurrentItem(2);
		// The store list lives in the third of NearFragment's page fragments, which matches the
		// pager item selected just above.
		ListView stores = (ListView) near.getmFragments().get(2).getView().findViewById(R.id.pull_to_refresh_listview);
		// More than five rows means the first page of nearby stores has arrived.
		waitUntil(() -> stores.getAdapter().getCount() > 5);
		// The loop has no upper bound; it ends when a row's text contains the wanted store name.
		for (int i = 0;; i++) {
			if (textOf(stores.getAdapter().getView(i, null, stores)).contains("楼外楼")) {
				clickItem(stores, i);
				break;
			}
		}

		// Started as Android would, with the window focus its favourite notice needs.
		Intent open = shadowOf(main).getNextStartedActivity();
		// The activity is rebuilt from the captured intent rather than followed, so the same
		// extras reach a screen that can then be given window focus.
		assertEquals(RestaurantDetailActivity.class.getName(), open.getComponent().getClassName());
		RestaurantDetailActivity detail = Robolectric.buildActivity(RestaurantDetailActivity.class, open).setup()
				.windowFocusChanged(true).get();
		GridLayout wall = (GridLayout) detail.findViewById(R.id.food_image_wall);
		runFor(300); // the food wall is asked for 200 ms after the details
		// Ten tiles are the first page of the food wall; the scroll below brings the total to
		// twelve.
		waitUntil(() -> wall.getChildCount() == 10);
		String shown = textOf(detail);
		assertTrue(shown, shown.contains("楼外楼\n") && shown.contains("杭州市西湖区孤山路30号\n") && shown.contains("0571-87969023\n")
				&& shown.contains("杭帮菜\n") && shown.contains("推荐菜  12\n"));
		// Scrolled to the end, the wall takes the second page.
		ScrollView scroll = (ScrollView) detail.findViewById(R.id.pull_to_refresh_scrollview);
		// Scrolling to the height of the scroll view's only child puts it at the very bottom,
		// which triggers loading the next page.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		waitUntil(() -> wall.getChildCount() == 12);

		// Tapping the third tile (index 2) opens the viewer on that picture, so its counter reads
		// position 3 of all 12 loaded pictures.
		click(wall.getChildAt(2).findViewById(R.id.food_img_bg));
		FoodImagePageActivity viewer = follow(detail, FoodImagePageActivity.class);
		assertEquals("3/12", ((TextView) viewer.findViewById(R.id.image_number)).getText().toString());
		assertEquals("龙井虾仁", ((TextView) viewer.findViewById(R.id.food_name)).getText().toString());

		click(detail.findViewById(R.id.phone));
		Intent dial = shadowOf(detail).getNextStartedActivity();
		// The phone row starts a dial intent with the number as a tel: URI rather than placing a
		// call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-87969023", dial.getDataString());

		CheckBox fav = (CheckBox) detail.findViewById(R.id.fav);
		// The favourite box is only shown once the restaurant's favourite status is known, so
		// tapping earlier would not reach it.
		waitUntil(() -> fav.getVisibility() == View.VISIBLE);
		click(fav);
		// The server's favourite status for restaurant 501 flips to 1 asynchronously after the
		// tap, so it is polled.
		waitUntil(() -> call("/restaurant/common/fav_status", "session_id", ProfileConstant.getInstance(app).getSessionid(), "restaurant_id", "501")
				.getAsJsonObject("result").get("fav_status").getAsInt() == 1);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		// The pop-up is read from the application shadow's latest pop-up window; its text ends
		// with a newline because textOf ends each line with one.
		assertEquals("已加入收藏列表\n", textOf(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()));
	}

	@Test
	public void loggedOutFavouriteOpensLoginAndEmptyFieldsHideTheirRows() throws Exception {
		// Restaurant 533 has no phone or category on the server, which is what lets the hidden-row
		// checks below hold.
		Intent intent = new Intent().putExtra("restaurant_id", 533).putExtra("name", "护国寺小吃");
		RestaurantDetailActivity detail = start(RestaurantDetailActivity.class, intent);
		waitUntil(() -> textOf(detail).contains("北京市西城区护国寺大街93号"));
		assertEquals(View.GONE, detail.findViewById(R.id.phone).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ly_category).getVisibility());

		CheckBox fav = (CheckBox) detail.findViewById(R.id.fav);
		click(fav);
		// Logged out, the tap is undone, so the box stays unchecked, and the login screen is
		// started instead.
		assertFalse(fav.isChecked());
		follow(detail, LoginActivity.class);
	}
}
