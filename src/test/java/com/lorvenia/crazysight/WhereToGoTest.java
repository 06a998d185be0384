/*
 * Checks the where-to-go tab: it opens on 浙江 with that province's sights, the province label opens
 * a picker, and choosing 江苏 stores its id, closes the picker and reloads the grid.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;

/** A province's hot sights, and choosing another province. */
public class WhereToGoTest extends AppTestBase {

	@Test
	public void theGridShowsTheProvincesHotSightsAndFollowsANewProvince() throws Exception {
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_where_to_go));
		View tab = main.findViewById(R.id.where_to_go_listview);
		waitUntil(() -> textOf(tab).contains("灵隐寺"));
		TextView province = (TextView) main.findViewById(R.id.where_to_go_loc);
		assertEquals("浙江", province.getText().toString());

		click(province);
		ProvinceSelectorActivity picker = follow(main, ProvinceSelectorActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter().getCount() > 2);
		int jiangsu = 0;
		// The picker's rows are read through the adapter's own views until the one reading 江苏; its
		// position is what clickItem needs.
		while (!"江苏".equals(((TextView) list.getAdapter().getView(jiangsu, null, list)).getText().toString())) {
			jiangsu++;
		}
		clickItem(list, jiangsu);
		assertTrue(picker.isFinishing());
		assertEquals(16, ProfileConstant.getInstance(app).getMyProvinceId());

		// The grid reloads after the pick, and the old province's sights must be gone, not merely
		// joined by the new ones.
		waitUntil(() -> textOf(tab).contains("拙政园"));
		assertFalse(textOf(tab).contains("灵隐寺"));
		assertEquals("江苏", province.getText().toString());
	}
}
