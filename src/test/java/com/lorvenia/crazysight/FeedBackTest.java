/*
 * One test of the consult-and-feedback chat, reached from the profile menu. Sending typed text
 * adds a row with that text and a send time. Back finishes the screen without adding a row.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;

/** The consult and feedback chat, opened from the profile tab's menu. */
public class FeedBackTest extends AppTestBase {

	/**
	 * The whole flow runs without a login.
	 */
	@Test
	public void sendAddsARowWithTheTimeAndBackLeaves() throws Exception {
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		// Row 4 of the profile menu is the consult-and-feedback entry.
		clickItem((ListView) main.findViewById(R.id.list), 4); // 咨询与反馈
		FeedBackActivity feedBack = follow(main, FeedBackActivity.class);
		assertTrue(textOf(feedBack).contains("咨询与反馈"));
		ViewGroup rows = (ViewGroup) feedBack.findViewById(R.id.container);
		((EditText) feedBack.findViewById(R.id.feedback_field)).setText("门票可以退吗");
		click(feedBack.findViewById(R.id.send));
		// The container held no rows before the send, so one child is the sent message.
		assertEquals(1, rows.getChildCount());
		assertEquals("门票可以退吗", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());
		String time = ((TextView) rows.getChildAt(0).findViewById(R.id.time)).getText().toString();
		// The time shown is parsed with the same yyyy-MM-dd HH:mm:ss pattern the row is expected
		// to use; a different format throws here.
		long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		// The send time must fall within a minute of now either way; the time string is the
		// failure message.
		assertTrue(time, Math.abs(System.currentTimeMillis() - sent) < 60000);

		// Back closes the screen; it is no send.
		click(feedBack.findViewById(R.id.back));
		assertTrue(feedBack.isFinishing());
		// The row count is still one, so back did not send the text again.
		assertEquals(1, rows.getChildCount());
	}
}
