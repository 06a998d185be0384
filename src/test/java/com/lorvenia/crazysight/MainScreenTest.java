package com.lorvenia.crazysight;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;

/** Job 3: browse the city's hot sights on the home tab. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void homeTabListsTheCitysHotSights() throws Exception {
		ProfileConstant profile = ProfileConstant.getInstance(app);
		profile.setMyCityId(383);
		profile.setMyCityName("杭州");
		MainActivity main = start(MainActivity.class, null);
		ListView list = (ListView) main.findViewById(R.id.pull_to_refresh_listview);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		assertTrue(textOf(main).contains("灵隐寺"));
	}
}
