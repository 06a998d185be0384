/*
 * Covers the sight detail screen opened from the home tab's hot-sights list. It checks the ticket
 * tab's rows and the screens they open (order tips, summary, photo grid and pager, map prompt),
 * the nearby places page, a sight with no tickets, favourites and sharing. Favourite state is
 * checked two ways: by the pop-up text that NotificationShow keeps in its static mPopupWindow, and
 * by the server's fav_status for the current session. The lifecycle test pauses the screen, opens
 * and destroys a second sight screen on top, and resumes the first. It then checks that the
 * favourite still acts on the first sight.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.message.NotificationShow;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/** A sight's details, favourite and share. */
public class SightDetailTest extends AppTestBase {

	/** Opens the named sight as the home tab's hot-sights list does on a row tap. */
	private SightDetailActivity openFromHomeTab(String name) throws Exception {
		MainActivity main = openMain();
		ListView list = (ListView) main.findViewById(R.id.pull_to_refresh_listview);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matching the name followed by a newline stops a short name from matching a longer
			// sight name that starts with it.
			if (textOf(list.getAdapter().getView(i, null, list)).contains(name + "\n")) {
				clickItem(list, i);
				return follow(main, SightDetailActivity.class);
			}
		}
		// Reached only when no row's text contains the name, so a missing sight fails the test
		// with its name rather than opening nothing.
		throw new AssertionError(name + " not listed");
	}

	/** The ticket tab's rows as a person scrolling through them reads them. */
	private static String rows(ListView list) {
		// Every adapter row is inflated, not just the rows on screen, so text far down the list is
		// included; each row's lines end with a newline.
		StringBuilder text = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			text.append(textOf(adapter.getView(i, null, list)));
		}
		return text.toString();
	}

	private boolean favourite(long sightId) throws Exception {
		String session = ProfileConstant.getInstance(app).getSessionid();
		// Asks the server for the current session's favourite status of the sight; 1 means
		// favourited.
		return call("/sight/common/fav_status", "session_id", session, "sight_id", String.valueOf(sightId))
				.getAsJsonObject("result").get("fav_status").getAsInt() == 1;
	}

	private static String tickAndReadPopUp(CheckBox fav) throws Exception {
		// The static pop-up reference is taken before the tap so the wait below can detect a new
		// pop-up, even when its text matches the last one.
		PopupWindow before = NotificationShow.mPopupWindow;
		click(fav);
		waitUntil(() -> NotificationShow.mPopupWindow != before);
		return textOf(NotificationShow.mPopupWindow.getContentView());
	}

	@Test
	public void showsTheTicketsPhotosMapAndNearbyPlaces() throws Exception {
		SightDetailActivity detail = openFromHomeTab("灵隐寺");
		assertEquals("灵隐寺", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		ListView tickets = (ListView) detail.findViewById(R.id.list);
		// Twelve rows is the full ticket tab for this sight, including the header rows and the
		// trailing info rows tapped below.
		waitUntil(() -> tickets.getAdapter().getCount() == 12);
		String rows = rows(tickets);
		assertTrue(rows, rows.startsWith("图集:3张\n灵隐寺\n地址：\n杭州市西湖区灵隐路法云弄1号\n"));
		assertTrue(rows, rows.contains("1.飞来峰景区门票\n优惠价: 45元  原价: 45元\n2.飞来峰+灵隐寺联票(在线支付)\n"
				+ "优惠价: 68元  原价: 75元\n3.灵隐寺香花券(不可退)\n优惠价: 30元  原价: 30元\n"));

		// Row 9 opens the order tips for the first ticket, and row 10 opens the sight summary.
		clickItem(tickets, 9);
		assertTrue(textOf(follow(detail, OrderTipsActivity.class)).contains("预订须知\n飞来峰景区门票\n开放时间\n07:00-18:00\n"));
		clickItem(tickets, 10);
		assertTrue(textOf(follow(detail, SightDetailSummaryActivity.class)).contains("公交7路、Y2路灵隐站下车"));

		// The first row's background is the photo header, which opens the grid of the sight's
		// photos.
		click(tickets.getChildAt(0).findViewById(R.id.ticket_click_bg));
		SightPhotoGridActivity grid = follow(detail, SightPhotoGridActivity.class);
		GridView photos = (GridView) grid.findViewById(R.id.photo_gridview);
		assertEquals(3, photos.getAdapter().getCount());
		// Tapping the second photo opens the pager on index 1, shown as 2 of 3.
		click(photos.getChildAt(1).findViewById(R.id.front_background));
		SightPhotoPageActivity page = follow(grid, SightPhotoPageActivity.class);
		assertEquals("2/3\n", textOf(page));
		assertEquals(1, ((ViewPager) page.findViewById(R.id.photo_pager)).getCurrentItem());

		PackageInfo baiduMap = new PackageInfo();
		baiduMap.packageName = "com.baidu.BaiduMap";
		// With this package installed, tapping the address row (child 2) first asks for permission
		// in a dialog instead of opening the map.
		shadowOf(app.getPackageManager()).installPackage(baiduMap);
		click(tickets.getChildAt(2));
		assertTrue(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("是否允许打开百度地图?"));

		((ViewPager) detail.findViewById(R.id.near_content_pager)).setCurrentItem(4);
		waitUntil(() -> textOf(detail).contains("云栖民宿(灵隐店)") && textOf(detail).contains("天外天"));
	}

	@Test
	public void aSightWithNoTicketsSaysSalesArePaused() throws Exception {
		SightDetailActivity detail = openFromHomeTab("西湖");
		ListView tickets = (ListView) detail.findViewById(R.id.list);
		waitUntil(() -> rows(tickets).contains("客官.该景区暂停售票,请稍后再来看看吧."));
		// A sight with no tickets shows only the paused-sales message and no price rows.
		assertFalse(rows(tickets).contains("优惠价"));
	}

	@Test
	public void favouritesAndUnfavouritesASight() throws Exception {
		logIn("13800000001", "123456");
		SightDetailActivity detail = openFromHomeTab("灵隐寺");
		// The top pop-up shows only in a focused window, as the screen in front has on a device.
		Shadow.<ShadowViewRootImpl>extract(detail.getWindow().getDecorView().getParent()).callWindowFocusChanged(true);
		CheckBox fav = (CheckBox) detail.findViewById(R.id.fav);
		waitUntil(() -> fav.isShown());
		// A fresh session has no favourites, so the box starts unchecked.
		assertFalse(fav.isChecked());

		assertEquals("已加入收藏列表\n", tickAndReadPopUp(fav));
		assertTrue(favourite(1001));
		assertEquals("已移出收藏列表\n", tickAndReadPopUp(fav));
		// Each tap toggles the server state, so the second tap removes the favourite added by the
		// first.
		assertFalse(favourite(1001));

		// Another sight's screen opened on top, then closed, leaves this one on its own sight.
		lifecycle(detail).pause().stop();
		// The second sight's screen is stopped and destroyed before the first one restarts, as
		// happens when the user backs out of it.
		lifecycle(openFromHomeTab("西湖")).pause().stop().destroy();
		lifecycle(detail).restart().resume();
		waitUntil(() -> fav.isShown());
		// After the restart the box still acts on sight 1001, so the other screen's sight did not
		// replace this one's.
		assertEquals("已加入收藏列表\n", tickAndReadPopUp(fav));
		assertTrue(favourite(1001));
	}

	@Test
	public void loggedOutTheFavouriteBoxOpensLogin() throws Exception {
		SightDetailActivity detail = openFromHomeTab("灵隐寺");
		CheckBox fav = (CheckBox) detail.findViewById(R.id.fav);
		// The box is visible even when logged out, so the tap below reaches it.
		assertTrue(fav.isShown());
		click(fav);
		assertFalse(fav.isChecked());
		follow(detail, LoginActivity.class);
	}

	@Test
	public void sharesASightToWeChat() throws Exception {
		SightDetailActivity detail = openFromHomeTab("灵隐寺");
		click(detail.findViewById(R.id.share));
		PopupWindow sheet = shadowOf(app).getLatestPopupWindow();
		click(sheet.getContentView().findViewById(R.id.share_to_yourfriend));
		// Picking a target closes the share sheet before the share screen opens.
		assertFalse(sheet.isShowing());
		WXEntryActivity weChat = follow(detail, WXEntryActivity.class);
		assertEquals("分享成功！", toast());
		// The share screen reports success in a toast and finishes itself.
		assertTrue(weChat.isFinishing());
	}
}
