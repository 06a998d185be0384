/*
 * Covers a sight's question list and a single question thread, both of which page their rows and
 * take new posts. Setup posts questions or comments under another account through call, so the
 * lists hold more than one page. The helpers count and read data rows without the list's header
 * and footer, scroll to the last row to load the next page, press Enter in a text box, and feed a
 * generated picture back through the gallery picker. After a post the list reloads from its first
 * page, so tests wait for the refresh and scroll again before checking the end.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Ask a question about a sight; read a Q&A thread and comment on it. */
public class SightQuestionTest extends AppTestBase {

	/** Opens the sight's Q&A list from the 在线咨询 row of its ticket tab. */
	private FeedbackAsklistActivity askList() throws Exception {
		// The detail screen is started directly with the sight's long id and name, skipping the
		// home tab.
		Intent open = new Intent(app, SightDetailActivity.class).putExtra("sight_id", 1001L).putExtra("sight_name", "灵隐寺");
		SightDetailActivity detail = start(SightDetailActivity.class, open);
		ListView tickets = (ListView) detail.findViewById(R.id.list);
		waitUntil(() -> tickets.getAdapter() != null && tickets.getAdapter().getCount() > 3);
		ListAdapter rows = tickets.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, tickets);
			// The consult row is found by whether it holds a ticket_feedback view, not by its
			// position.
			if (row.findViewById(R.id.ticket_feedback) != null) {
				click(row.findViewById(R.id.ticket_feedback));
				return follow(detail, FeedbackAsklistActivity.class);
			}
		}
		throw new AssertionError("no 在线咨询 row");
	}

	private static int rows(ListView list) {
		// Header and footer views are part of the adapter's count, so they are subtracted to give
		// only data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String row(ListView list, int position) {
		// Position 0 is the first data row; the header count is added to turn it into an adapter
		// position.
		return textOf(list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list));
	}

	/** Scrolls to the last row, as a person's fling does; the list's footer can't be selected. */
	private static void scrollToEnd(ListView list) {
		// The last selectable position is the count minus footers minus one; selecting it scrolls
		// there and triggers the next page load.
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
		// Idling the main looper runs the scroll and the paging callback it posts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void askingAQuestionPagesTheListAndPutsTheQuestionFirst() throws Exception {
		String other = sessionOf("13800000002", "123456");
		// Ten questions from another account fill the first page, so the older questions land on a
		// second page.
		for (int i = 1; i <= 10; i++) {
			call("/faq/topic/add", "session_id", other, "scenery_id", "1001", "title", "问题" + i, "content", "问题" + i);
		}
		logIn("13800000001", "123456");
		FeedbackAsklistActivity asks = askList();
		ListView list = (ListView) asks.findViewById(R.id.feedback_list);
		EditText box = (EditText) asks.findViewById(R.id.feedback_ask_content);
		View submit = asks.findViewById(R.id.ask_submit);
		waitUntil(() -> rows(list) >= 10);
		assertFalse(asks.findViewById(R.id.status_loading).isShown());
		// Questions are listed newest first, so the last one added is on top.
		assertTrue(row(list, 0).contains("问题10"));
		scrollToEnd(list);
		// Twelve rows is the ten new questions plus the two that were already on the server, and
		// the oldest ends the list.
		waitUntil(() -> rows(list) == 12);
		assertTrue(row(list, 11).contains("灵隐寺需要另外买香花券吗？\n最佳答案\n进灵隐寺需要另购香花券"));

		// Scrolling back to the top before posting keeps the refresh from loading the next page
		// again.
		list.setSelection(0);
		box.setText("寺里可以拍照吗？");
		click(submit);
		waitUntil(() -> "发表成功".equals(toast()));
		// The list is refreshed after a short delay, so the clock is moved on before waiting for
		// the new question.
		runFor(600);
		waitUntil(() -> rows(list) >= 10 && row(list, 0).contains("寺里可以拍照吗？"));
		assertTrue(row(list, 0).contains("游侠小明"));
		// A successful post clears the question box.
		assertEquals("", box.getText().toString());
	}

	@Test
	public void anEmptyQuestionIsRefusedAndALoggedOutOneOpensTheLoginScreen() throws Exception {
		FeedbackAsklistActivity asks = askList();
		EditText box = (EditText) asks.findViewById(R.id.feedback_ask_content);
		click(asks.findViewById(R.id.ask_submit));
		assertEquals("请输入问题", toast());
		// An empty question is refused locally and starts no screen.
		assertNull(shadowOf(asks).getNextStartedActivity());

		box.setText("停车方便吗？");
		click(asks.findViewById(R.id.ask_submit));
		assertEquals(LoginActivity.class.getName(), shadowOf(asks).getNextStartedActivity().getComponent().getClassName());
		// A logged-out user with text is sent to login, and the FeedbackAsk fragment is never
		// added.
		assertNull(asks.getSupportFragmentManager().findFragmentByTag("FeedbackAsk"));
	}

	@Test
	public void aThreadPagesItsCommentsOpensItsLinksAndTakesACommentWithAPicture() throws Exception {
		String staff = sessionOf("13800000003", "123456");
		String[] replies = {"香花券在这里预订 crazysight://ticketdetail/?sight_id=1001&sight_name=灵隐寺",
				"拍照交流 crazysight://group/?group_id=3&group_name=摄影吧", "开放时间见官网 http://lingyin.example/hours"};
		for (int i = 0; i < 10; i++) {
			// Ten comments fill the thread's first page; the first three use the link replies and
			// the rest are numbered fillers.
			call("/faq/comment/add", "session_id", staff, "faq_id", "301", "content", i < 3 ? replies[i] : "补充" + i);
		}
		logIn("13800000001", "123456");
		FeedbackAsklistActivity asks = askList();
		ListView questions = (ListView) asks.findViewById(R.id.feedback_list);
		waitUntil(() -> rows(questions) == 2);
		// The header count is added because clickItem takes an adapter position; this opens the
		// second question.
		clickItem(questions, questions.getHeaderViewsCount() + 1);
		FeedbackDetailActivity thread = follow(asks, FeedbackDetailActivity.class);
		ListView list = (ListView) thread.findViewById(R.id.feedback_detail_list);
		waitUntil(() -> rows(list) >= 11);
		assertTrue(textOf(thread).contains("灵隐寺"));
		assertTrue(row(list, 0).contains("灵隐寺需要另外买香花券吗？"));
		// Row 1 is the existing answer, marked as the first reply.
		assertTrue(row(list, 1).contains("进灵隐寺需要另购香花券") && row(list, 1).contains("沙发"));
		scrollToEnd(list);
		// Thirteen rows are the question, the existing answer and the ten new comments; the last
		// filler carries its floor label.
		waitUntil(() -> rows(list) == 13);
		assertTrue(row(list, 12).contains("补充9") && row(list, 12).contains("12楼"));

		Class<?>[] opens = {SightDetailActivity.class, GroupActivity.class, WebViewActivity.class};
		for (int i = 0; i < 3; i++) {
			// Adapter positions 3 to 5 hold the three link replies, which open a sight, a group
			// and a web page in that order.
			click(list.getAdapter().getView(3 + i, null, list).findViewById(R.id.feedback_detail_comment_site_url));
			Intent link = shadowOf(thread).getNextStartedActivity();
			assertEquals(opens[i].getName(), link.getComponent().getClassName());
		}

		EditText box = (EditText) thread.findViewById(R.id.feedback_detail_comment);
		enter(box);
		// Pressing Enter with an empty box gives a toast and sends nothing.
		assertEquals("请输入内容", toast());
		box.setText("谢谢解答");
		pickPicture(thread, thread.findViewById(R.id.feedback_detail_pick_picture));
		enter(box);
		waitUntil(() -> "回复成功".equals(toast()));
		runFor(600);
		waitUntil(() -> rows(list) >= 11);
		scrollToEnd(list);
		waitUntil(() -> rows(list) == 14);
		// The new comment appears after a reload and a scroll to the end, as the fourteenth data
		// row.
		assertTrue(row(list, 13).contains("谢谢解答") && row(list, 13).contains("游侠小明"));
		View picture = list.getAdapter().getView(list.getHeaderViewsCount() + 13, null, list).findViewById(R.id.feedback_detail_comment_image);
		// The comment's image view is shown because a picture was attached before sending.
		assertEquals(View.VISIBLE, picture.getVisibility());
	}

	private static void enter(EditText box) {
		// Only the key-down event is sent; idling the looper then runs the send the key triggers.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper();
	}

	/** Picks a picture from the gallery through the app's picker, as the gallery would answer. */
	private void pickPicture(Activity screen, View button) throws Exception {
		click(button);
		// The dialog's gallery choice starts a picker for a result, which is captured from the
		// shadow below.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xc));
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		File file = new File(app.getCacheDir(), "answer.png");
		FileOutputStream out = new FileOutputStream(file);
		// A 60 by 40 PNG is written to the cache so the Uri handed back points to a real, readable
		// file.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The result is delivered with RESULT_OK and the file's Uri, as a gallery would return a
		// picked image.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}
}
