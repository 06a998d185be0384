/*
 * Covers reading a sight's reviews and writing one, starting from the home tab's hot-sights list
 * or from its new-review button. Screens that the review screen starts for a result, the full-size
 * photo and the sight search, are really started through answer. There the test acts in them, and
 * their result code and intent are handed back to the review screen. Photos come from the gallery
 * picker as generated PNG files. The posted review is read back from the server's comment list for
 * the sight, whose first entry is taken as the newest.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.widget.FlowTabFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Read a sight's reviews and write one. */
public class SightReviewTest extends AppTestBase {

	private MainActivity homeTab() throws Exception {
		MainActivity main = openMain();
		ListView list = (ListView) main.findViewById(R.id.pull_to_refresh_listview);
		// The home list counts as loaded once it holds more than three rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		return main;
	}

	/** Adds a photo of the given size from the gallery, the picker dialog's first choice. */
	private void addPhoto(SightCommentActivity comment, int width, int height) throws Exception {
		click(comment.findViewById(R.id.add_image_btn));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xc));
		IntentForResult gallery = shadowOf(comment).getNextStartedActivityForResult();
		// The gallery choice must start an ACTION_PICK intent for a result; its reply carries the
		// photo file's Uri.
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The file is named by its size, so the two photos added in one test don't overwrite each
		// other.
		File photo = new File(app.getCacheDir(), width + "x" + height + ".png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(comment).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/**
	 * Lets a test act inside a started screen with code that may throw checked exceptions.
	 */
	private interface Pick<T> {
		void on(T picker) throws Exception;
	}

	/** Starts the picker the screen asked for, lets the user pick, and hands its answer back, as Android does. */
	private <T extends Activity> void answer(Activity from, Class<T> type, Pick<T> pick) throws Exception {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// The screen must have been asked for a result from the expected class, or the test fails
		// here.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T picker = start(type, started.intent);
		pick.on(picker);
		// The started screen must finish itself for its result to count, so this is asserted
		// before the result is passed back.
		assertTrue(picker.isFinishing());
		shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private JsonObject latestReview(long sightId) throws Exception {
		// The first entry of the sight's review list is taken as the newest review.
		return call("/comment/comment/list", "scenery_id", String.valueOf(sightId)).getAsJsonArray("result").get(0).getAsJsonObject();
	}

	@Test
	public void readsTheReviewsAndWritesOneWithAPhoto() throws Exception {
		logIn("13800000001", "123456");
		MainActivity main = homeTab();
		ListView sights = (ListView) main.findViewById(R.id.pull_to_refresh_listview);
		// Adding the header count taps the first sight in the list, which is the one whose name
		// the review screen shows.
		clickItem(sights, sights.getHeaderViewsCount());
		SightDetailActivity detail = follow(main, SightDetailActivity.class);
		((ViewPager) detail.findViewById(R.id.near_content_pager)).setCurrentItem(2);
		FlowTabFragment tabs = (FlowTabFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
		View reviewTab = tabs.getmFragments().get(2).getView();
		ListView reviews = (ListView) reviewTab.findViewById(R.id.pull_to_refresh_listview);
		// Ten data rows, without header and footer, is the first page of reviews.
		waitUntil(() -> reviews.getAdapter().getCount() - reviews.getHeaderViewsCount() - reviews.getFooterViewsCount() == 10);
		String shown = textOf(reviewTab);
		assertTrue(shown, shown.contains("背包客阿花\n") && shown.contains("飞来峰石刻很震撼\n交通住宿: 公交7路直达\n餐饮购物: 天外天\n"));

		click(reviewTab.findViewById(R.id.write_comment));
		SightCommentActivity comment = follow(detail, SightCommentActivity.class);
		assertTrue(textOf(comment).contains("灵隐寺>>"));
		((EditText) comment.findViewById(R.id.comment_content)).setText("湖边风景很好");
		// The rating chosen here is stored as support 2, as the server check below asserts.
		click(comment.findViewById(R.id.bad));
		addPhoto(comment, 120, 90);
		addPhoto(comment, 60, 80);
		LinearLayout photos = (LinearLayout) comment.findViewById(R.id.image_container);
		// Opens the first photo full size and removes it there.
		click(photos.getChildAt(0));
		// The full-size viewer's banner action removes the photo, and its result takes that photo
		// out of the review screen.
		answer(comment, OriginalPictureActivity.class, original -> click(original.findViewById(R.id.banner_action)));
		assertEquals(1, photos.getChildCount());

		click(comment.findViewById(R.id.banner_action_text));
		waitUntil(() -> "发表成功".equals(toast()));
		assertTrue(comment.isFinishing());
		JsonObject review = latestReview(1001);
		assertEquals("湖边风景很好", review.get("comment_content").getAsString());
		assertEquals(2, review.get("support").getAsInt());
		// Only the second photo remains, so the server lists just its 60 by 80 size.
		assertEquals("[[60,80]]", review.get("image_info_list").toString());
	}

	@Test
	public void fromTheHomeTabAReviewNeedsASightAndText() throws Exception {
		logIn("13800000001", "123456");
		// The stored location decides which sights the search screen suggests as nearby.
		ProfileConstant.getInstance(app).setLat(30.176);
		ProfileConstant.getInstance(app).setLng(120.102);
		MainActivity main = homeTab();
		click(main.findViewById(R.id.new_sight_comments));
		SightCommentActivity comment = follow(main, SightCommentActivity.class);
		click(comment.findViewById(R.id.banner_action_text));
		// Sending before a sight is picked is refused first, even though the text is also empty.
		assertEquals("请先选择景点~", toast());

		click(comment.findViewById(R.id.picked_sight_name));
		// Tapping the sight name starts the search screen for a result; its first nearby
		// suggestion becomes the picked sight.
		answer(comment, SearchActivity.class, search -> {
			ListView nearby = (ListView) search.findViewById(R.id.nearby_suggest);
			waitUntil(() -> nearby.getAdapter().getCount() > 0);
			clickItem(nearby, 0);
		});
		assertTrue(textOf(comment).contains("宋城>>"));
		click(comment.findViewById(R.id.banner_action_text));
		// With a sight picked, empty text is the next thing refused.
		assertEquals("评论内容不能为空", toast());

		((EditText) comment.findViewById(R.id.comment_content)).setText("千古情值得一看");
		click(comment.findViewById(R.id.banner_action_text));
		waitUntil(() -> "发表成功".equals(toast()));
		// The review is read back from sight 1004, the nearby sight picked through the search
		// screen.
		assertEquals("千古情值得一看", latestReview(1004).get("comment_content").getAsString());
	}
}
