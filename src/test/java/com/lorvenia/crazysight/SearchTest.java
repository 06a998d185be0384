/*
 * Covers the search screen, opened from the home tab's search field, and the two ways it leads on.
 * Typing a keyword fills a hint list; the search button opens a result list filtered to that
 * keyword, and a hint row opens the sight detail directly. Tapping a theme in the first column
 * opens a theme screen that lists only the sights of that theme.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;

/** Search sights by keyword, browse sights by theme. */
public class SearchTest extends AppTestBase {

	/** Opens the search screen from the home tab's search field, once its themes are in. */
	private SearchActivity openSearch() throws Exception {
		MainActivity main = openMain();
		click(main.findViewById(R.id.fake_search_field));
		SearchActivity search = follow(main, SearchActivity.class);
		// The theme columns fill from a network answer, so the helper waits for the first column
		// to hold a child before returning.
		waitUntil(() -> ((LinearLayout) search.findViewById(R.id.first_column)).getChildCount() > 0);
		return search;
	}

	@Test
	public void keywordSearchListsSightsAndSuggestionsOpenThem() throws Exception {
		SearchActivity search = openSearch();
		click(search.findViewById(R.id.do_search));
		// With the field empty the search button starts nothing.
		assertNull(shadowOf(search).getNextStartedActivity());

		((EditText) search.findViewById(R.id.search_field)).setText("灵隐");
		ListView hints = (ListView) search.findViewById(R.id.search_hint);
		// Hints are fetched as the text changes, so setting the text alone is enough to fill the
		// hint list.
		waitUntil(() -> textOf(hints).contains("灵隐寺"));

		click(search.findViewById(R.id.do_search));
		SearchResultActivity result = follow(search, SearchResultActivity.class);
		waitUntil(() -> textOf(result).contains("灵隐寺"));
		String shown = textOf(result);
		// The result screen's title line repeats the keyword, and sights that don't match it, such
		// as the second check below, are left out.
		assertTrue(shown.startsWith("返回\n灵隐\n"));
		assertFalse(shown.contains("西湖"));

		// The search screen stays underneath the result screen, so its hint list can still be
		// tapped; row 1 is the matching sight.
		clickItem(hints, 1);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(SightDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The sight id is sent as a long extra, so it must be read with getLongExtra.
		assertEquals(1001, detail.getLongExtra("sight_id", 0));
		assertEquals("灵隐寺", detail.getStringExtra("sight_name"));
	}

	@Test
	public void themeListsTheCitysSightsOfThatTheme() throws Exception {
		SearchActivity search = openSearch();
		assertTrue(textOf(search).contains("人文古迹"));
		LinearLayout first = (LinearLayout) search.findViewById(R.id.first_column);
		click(first.getChildAt(0).findViewById(R.id.themeName));
		ThemeActivity theme = follow(search, ThemeActivity.class);
		waitUntil(() -> textOf(theme).contains("西溪国家湿地公园"));
		String shown = textOf(theme);
		assertTrue(shown.startsWith("返回\n自然风光\n"));
		assertTrue(shown.contains("西湖"));
		assertFalse(shown.contains("灵隐寺"));
	}
}
