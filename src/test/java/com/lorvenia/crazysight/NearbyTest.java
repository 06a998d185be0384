/*
 * Drives the nearby tab of MainActivity with the device location set through setLocation, reaching
 * into the tab's view pager for its lists and status panel. The first test checks the sights
 * page's ordering, paging and pull-to-refresh, then the hotel and restaurant pages. The second
 * sets no location, so locating fails, and then retries with a touch.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.widget.MBAbsListView;

import org.junit.Test;

/** Sights, hotels and restaurants near where the device is. */
public class NearbyTest extends AppTestBase {

	private static View nearTab(MainActivity main, int id) {
		// The search runs inside the pager, so ids that the home tab also uses, such as the
		// pull-to-refresh list, resolve to the nearby tab's views.
		return main.findViewById(R.id.near_content_pager).findViewById(id);
	}

	private static String firstRow(ListView list) {
		// Builds the first data row, after any headers, and reads its sight name.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		return ((TextView) row.findViewById(R.id.scenary)).getText().toString();
	}

	@Test
	public void nearbyListsSightsNearestFirstThenHotelsAndRestaurants() throws Exception {
		// With these coordinates the test expects 灵隐寺 to head the first page of ten.
		setLocation(30.2408, 120.1017);
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_nearby));
		MBAbsListView sights = (MBAbsListView) nearTab(main, R.id.pull_to_refresh_listview);
		waitUntil(() -> MainScreenTest.rows(sights) == 10 && "灵隐寺".equals(firstRow(sights)));
		assertTrue(textOf(main).contains("距离"));

		MainScreenTest.scrollToEnd(sights);
		waitUntil(() -> MainScreenTest.rows(sights) > 10);

		// A pull from the top reloads the first page.
		long t = android.os.SystemClock.uptimeMillis();
		// A synthetic drag goes down near the top, moves every 30 pixels from y 40 to 700, then
		// lifts at 700; after having more than ten rows the list must drop back to one page of
		// ten.
		sights.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 700; y += 30) {
			sights.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		sights.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
		waitUntil(() -> MainScreenTest.rows(sights) == 10);

		ViewPager pager = (ViewPager) main.findViewById(R.id.near_content_pager);
		// Page 1 of the pager is hotels and page 2 restaurants; the hotel wait also needs the list
		// to be shown, not only loaded.
		pager.setCurrentItem(1);
		ListView hotels = (ListView) nearTab(main, R.id.hotel_list);
		waitUntil(() -> hotels.isShown() && MainScreenTest.rows(hotels) > 0);
		assertTrue(textOf(main).contains("西湖国宾馆"));
		pager.setCurrentItem(2);
		waitUntil(() -> textOf(main).contains("天外天"));
	}

	@Test
	public void aFailedLocationSaysSoAndATouchRetries() throws Exception {
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_nearby));
		// Runs the clock 5.5 seconds, past the point where the tab reports that locating failed.
		runFor(5500);
		View status = nearTab(main, R.id.status_near_by);
		assertEquals("定位失败了 ˙﹏˙", ((TextView) status.findViewById(R.id.refresh_title)).getText().toString());

		View error = status.findViewById(R.id.status_network_error);
		long t = android.os.SystemClock.uptimeMillis();
		// A bare ACTION_UP on the error view is enough to retry, after which the list fills with
		// ten sights.
		error.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		ListView sights = (ListView) nearTab(main, R.id.pull_to_refresh_listview);
		waitUntil(() -> MainScreenTest.rows(sights) == 10);
	}
}
