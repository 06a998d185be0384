/*
 * Drives the city picker from the splash screen. On a first launch SplashActivity leads to
 * CitySelectorActivity, whose row 0 shows the located city or the state of locating, and whose row
 * 1 heads the hot cities. Picking a row stores the city id and name in ProfileConstant. After a
 * first-launch pick, a second splash goes straight to MainActivity. A later change instead
 * broadcasts ACTION_CITY_CHANGED and closes the picker.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.drabenix.android.indexablelistview.ContentAdapter;
import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;

/** Choose the home city on the first launch, and change it later. */
public class CityPickerTest extends AppTestBase {

	/**
	 * Reads the text of the adapter item at a position; the cast holds only while the picker's
	 * adapter hands out ContentAdapter.Item rows. Launcher also calls it.
	 */
	static String row(ListView list, int position) {
		return ((ContentAdapter.Item) list.getAdapter().getItem(position)).text;
	}

	/**
	 * Waits until the splash screen has queued its next activity, then follows it into the picker
	 * that a first launch opens.
	 */
	private CitySelectorActivity launch() throws Exception {
		SplashActivity splash = start(SplashActivity.class, null);
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return follow(splash, CitySelectorActivity.class);
	}

	@Test
	public void firstLaunchChoosesTheLocatedCityThenGoesStraightToTheMainScreen() throws Exception {
		setLocation(30.25, 120.15);
		CitySelectorActivity picker = launch();
		ListView list = (ListView) picker.findViewById(R.id.listview);
		// The adapter can exist before the location answers, so the wait also checks the first
		// row's text.
		waitUntil(() -> list.getAdapter() != null && "杭州".equals(row(list, 0)));
		assertEquals("热门城市", row(list, 1));
		assertTrue(list.getAdapter().getCount() > 6);

		clickItem(list, 0);
		ProfileConstant profile = ProfileConstant.getInstance(app);
		assertEquals(383, profile.getMyCityId());
		assertEquals("杭州", profile.getMyCityName());
		follow(picker, MainActivity.class);

		// A second splash shows that the pick is remembered: it now starts MainActivity instead of
		// the picker.
		SplashActivity again = start(SplashActivity.class, null);
		waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLocatedRowWaitsWhileLocatingAndRetriesAfterAFailure() throws Exception {
		// No location is set here, so row 0 stays in its locating state. Clicking it neither
		// starts an activity nor stores a city, which leaves the id at -1.
		CitySelectorActivity picker = launch();
		ListView list = (ListView) picker.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("正在定位中...", row(list, 0));
		clickItem(list, 0);
		assertNull(shadowOf(picker).getNextStartedActivity());
		assertEquals(-1, ProfileConstant.getInstance(app).getMyCityId());

		// Runs the clock 5.5 seconds so that locating gives up and row 0 turns into the retry
		// prompt; clicking it once a location is set locates again.
		runFor(5500);
		assertEquals("定位失败,请点击重新获取", row(list, 0));
		setLocation(31.30, 120.60);
		clickItem(list, 0);
		waitUntil(() -> "苏州".equals(row(list, 0)));
	}

	@Test
	public void changingTheCityLaterStoresItAndCloses() throws Exception {
		// With the first-launch flag off, the picker acts as a later change: it broadcasts and
		// finishes.
		ProfileConstant.getInstance(app).setIsFirstLaunch(false);
		boolean[] changed = new boolean[1];
		app.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				changed[0] = true;
			}
		}, new android.content.IntentFilter("ACTION_CITY_CHANGED"));
		CitySelectorActivity picker = start(CitySelectorActivity.class, null);
		ListView list = (ListView) picker.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		int beijing = -1;
		// The search starts at row 2 to skip the located row and the hot-cities header.
		for (int i = 2; i < list.getAdapter().getCount(); i++) {
			if ("北京".equals(row(list, i))) {
				beijing = i;
				break;
			}
		}
		clickItem(list, beijing);
		assertEquals(53, ProfileConstant.getInstance(app).getMyCityId());
		assertTrue(changed[0]);
		assertTrue(picker.isFinishing());
		assertFalse(ProfileConstant.getInstance(app).getIsFirstLaunch());
	}
}
