/*
 * Checks which days CalendarActivity enables for a seed ticket and that only an enabled day can be
 * picked. Each case fetches a ticket from the test server by sight id and opens the calendar with
 * it as the "p" extra. It then reads whether the cell tagged with a given midnight date is
 * enabled. Dates are built from today and the current hour, so the expected days shift with the
 * clock.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorvenia.crazysight.model.SightDetailTicket;
import com.lorvenia.crazysight.util.PojoParser;

import org.junit.Test;

import java.util.Calendar;

/** The calendar's close rules (the TimesSquare CloseRule), as CalendarActivity builds them from a seed ticket's fields. */
public class CloseRuleTest extends AppTestBase {

	private SightDetailTicket.P ticket(long sightId) throws Exception {
		// Uses the first policy entry of the sight's ticket list, parsed by the app's own parser
		// from the server's JSON.
		return PojoParser.parseSightDetailTicket(call("/sight/list/ticket", "sight_id", String.valueOf(sightId)).toString()).scenery.policy.p.get(0);
	}

	private CalendarActivity calendar(SightDetailTicket.P p) {
		return start(CalendarActivity.class, new Intent(app, CalendarActivity.class).putExtra("p", p));
	}

	/** Today plus the given days, at midnight. */
	private static Calendar day(int days) {
		Calendar day = Calendar.getInstance();
		// Zeroing the hour, minute and second (and the millisecond next) makes getTime() equal the
		// Date tag on that day's cell.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, days);
		return day;
	}

	private static View cell(CalendarActivity calendar, Calendar day) {
		ListView months = (ListView) calendar.findViewById(R.id.calendar_view);
		// Builds month rows in turn, from the first, until one contains a view tagged with that
		// day's Date.
		for (int m = 0; ; m++) {
			View cell = months.getAdapter().getView(m, null, months).findViewWithTag(day.getTime());
			if (cell != null) {
				return cell;
			}
		}
	}

	private static boolean open(CalendarActivity calendar, Calendar day) {
		return cell(calendar, day).isEnabled();
	}

	@Test
	public void theCalendarClosesTheDaysTheTicketsRulesCloseAndTheyCantBePicked() throws Exception {
		// Before 17:00, today is the last closed day; from 17:00 on, tomorrow is, so the dates
		// below shift by one.
		boolean beforeFive = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 17;
		// 300101: open Tuesday to Sunday, booked a day ahead before 17:00
		CalendarActivity palace = calendar(ticket(3001));
		assertFalse(open(palace, day(beforeFive ? 0 : 1)));
		Calendar monday = day(beforeFive ? 1 : 2);
		// Advances to the first Monday past the booking cutoff, so only the weekly rule can close
		// it.
		while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			monday.add(Calendar.DATE, 1);
		}
		Calendar tuesday = (Calendar) monday.clone();
		tuesday.add(Calendar.DATE, 1);
		assertFalse(open(palace, monday));
		// Tapping the closed Monday must leave the screen open. Tapping Tuesday sets the result
		// "date" to that day's midnight in milliseconds.
		click(cell(palace, monday));
		assertFalse(palace.isFinishing());
		click(cell(palace, tuesday));
		assertEquals(tuesday.getTimeInMillis(), shadowOf(palace).getResultIntent().getLongExtra("date", 0));

		// 101201: only the 1st and the 15th of each month
		CalendarActivity walk = calendar(ticket(1012));
		Calendar first = day(0);
		first.add(Calendar.MONTH, 1);
		first.set(Calendar.DAY_OF_MONTH, 1);
		Calendar second = (Calendar) first.clone();
		second.set(Calendar.DAY_OF_MONTH, 2);
		Calendar fifteenth = (Calendar) first.clone();
		fifteenth.set(Calendar.DAY_OF_MONTH, 15);
		assertTrue(open(walk, first) && open(walk, fifteenth));
		assertFalse(open(walk, second));

		// 100701 closes on its close dates (moved here to three days on, as "month-day")
		SightDetailTicket.P tower = ticket(1007);
		Calendar shut = day(3);
		// Writes the close date as an unpadded month-day, for example 5-7 for 7 May. One is added
		// because Calendar months start at 0.
		tower.closeDate = (shut.get(Calendar.MONTH) + 1) + "-" + shut.get(Calendar.DAY_OF_MONTH);
		CalendarActivity towerDays = calendar(tower);
		assertFalse(open(towerDays, shut));
		assertTrue(open(towerDays, day(0)) && open(towerDays, day(2)) && open(towerDays, day(4)));

		// 101301: booked the same day before 17:00
		CalendarActivity boat = calendar(ticket(1013));
		// Today is open only before the 17:00 same-day cutoff.
		assertEquals(beforeFive, open(boat, day(0)));
		assertTrue(open(boat, day(1)));
	}
}
