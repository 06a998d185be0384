/*
 * Checks DateUtil's day arithmetic, its weekday and month mapping and its relative-time text, on
 * dates parsed and formatted with one fixed pattern in the default time zone.
 */
package com.lorvenia.crazysight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The day arithmetic and relative times that the calendars, orders and lists rest on. */
public class DateUtilTest {

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	private static String ago(long millis) {
		// Formats the moment millis before now with the pattern, so formatDate sees an ordinary
		// timestamp string.
		return DateUtil.formatDate(FORMAT.format(new Date(System.currentTimeMillis() - millis)));
	}

	@Test
	public void dayArithmetic() throws Exception {
		Date march7 = FORMAT.parse("2015-03-07 08:05:00");
		assertEquals("2015-03-09", DateUtil.getDateString(DateUtil.addDays(march7, 2), "yyyy-MM-dd"));
		// The day difference counts calendar days, not 24-hour spans. From 03-04 23:00 to 03-07
		// 08:05 is under 58 hours yet gives 3, either way round, and 20:00 on 31 December to 08:00
		// the next day gives 1.
		assertEquals(3, DateUtil.calDayDiff(march7, FORMAT.parse("2015-03-04 23:00:00")));
		assertEquals(3, DateUtil.calDayDiff(FORMAT.parse("2015-03-04 23:00:00"), march7));
		assertEquals(1, DateUtil.calDayDiff(FORMAT.parse("2015-12-31 20:00:00"), FORMAT.parse("2016-01-01 08:00:00")));
		assertTrue(DateUtil.sameDate(march7, FORMAT.parse("2015-03-07 23:59:59")));
		// Month and day lose their leading zeros; text that does not parse gives the fixed
		// placeholder.
		assertEquals("2015-3-7", DateUtil.getYearMonthDay("2015-03-07 08:05:00"));
		assertEquals("xxxx-xx-xx", DateUtil.getYearMonthDay("not a date"));
	}

	@Test
	public void weekdaysAndMonthsMapToCalendar() {
		// Weekdays run from 1 = Monday to 7 = Sunday, months go in 1-based, and 0 is refused with
		// a RuntimeException.
		assertEquals(Calendar.MONDAY, DateUtil.fixWeekday(1));
		assertEquals(Calendar.SUNDAY, DateUtil.fixWeekday(7));
		assertEquals(Calendar.DECEMBER, DateUtil.fixMonth(12));
		try {
			DateUtil.fixWeekday(0);
			throw new AssertionError("weekday 0 accepted");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void relativeTimes() {
		assertEquals("就在刚才", DateUtil.formatDate(""));
		assertEquals("刚刚", ago(20 * 1000L));
		// 90 seconds reads as 2 minutes and 36 hours as 2 days.
		assertEquals("2分钟前", ago(90 * 1000L));
		assertEquals("3小时前", ago(3 * 3600 * 1000L));
		assertEquals("2天前", ago(36 * 3600 * 1000L));
		assertEquals(DateUtil.getYearMonthDay("2015-03-07 08:05:00"), DateUtil.formatDate("2015-03-07 08:05:00"));
	}
}
