/*
 * Parses "yyyy-MM-dd HH:mm:ss" text into display strings (day, year/month, year-month-day, or a
 * relative "N minutes/hours/days ago") and offers Calendar helpers for building, shifting,
 * comparing and diffing dates. The parsing methods build a new SimpleDateFormat with Locale.CHINA
 * on each call, swallow ParseException, and return fixed placeholder text on failure. formatDate
 * measures elapsed milliseconds and checks them against the minute, hour and day thresholds of
 * Mode in that order, falling back to getYearMonthDay. Year, month and day parts are never
 * zero-padded.
 */
package com.lorvenia.crazysight.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Shared pattern for getDay, getYearMonth, getYearMonthDay and formatDate, so their input must
	 * match it.
	 */
	private final static String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * @Description: 得到天
	 */
	public static String getDay(String publish_time) {
		DateFormat formatter = new SimpleDateFormat(DATEFORMAT, Locale.CHINA);
		// Placeholder that is returned unchanged when the text does not parse.
		String result = "xx";
		Date date;
		try {
			date = formatter.parse(publish_time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			result = getDay(calendar);
		} catch (ParseException e) {
		}
		return result;
	}

	/**
	 * @Description: 得到年月
	 */
	public static String getYearMonth(String publish_time) {
		DateFormat formatter = new SimpleDateFormat(DATEFORMAT, Locale.CHINA);
		String result = "xxxx/oo";
		Date date;
		try {
			date = formatter.parse(publish_time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// No padding: "2015-03-07 08:00:00" gives "2015/3".
			result = String.format("%s/%s", getYear(calendar),
					getMonth(calendar));
		} catch (ParseException e) {
		}
		return result;
	}

	/**
	 * @Description: 得到年月日
	 */
	public static String getYearMonthDay(String publish_time) {
		DateFormat formatter = new SimpleDateFormat(DATEFORMAT, Locale.CHINA);
		String result = "xxxx-xx-xx";
		Date date;
		try {
			date = formatter.parse(publish_time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// The same input gives "2015-3-7".
			result = String.format("%s-%s-%s", getYear(calendar),
					getMonth(calendar), getDay(calendar));
		} catch (ParseException e) {
		}
		return result;
	}

	public static String formatDate(String publish_time) {
		// Empty or null input returns the "just now" text without parsing.
		if (publish_time == null || publish_time.length() == 0)
			return "就在刚才";
		Date date_now = new Date();
		long now_time = date_now.getTime();
		DateFormat formatter = new SimpleDateFormat(DATEFORMAT, Locale.CHINA);
		String result = "某时某刻";
		Date date;
		try {
			date = formatter.parse(publish_time);
			long milli_time = date.getTime();
			// minute.compareValue is one hour, so any gap up to 60 minutes lands here. For
			// example, 90 s gives round(1.5) = 2 and "2分钟前". A time in the future gives a negative
			// gap, which also takes this branch.
			if (now_time - milli_time <= Mode.minute.compareValue) {
				result = Mode.minute.getDesc(now_time - milli_time);// *分钟前
			} else if (now_time - milli_time <= Mode.hour.compareValue) {
				result = Mode.hour.getDesc(now_time - milli_time);// *小时前
			} else if (now_time - milli_time <= Mode.day.compareValue) {
				result = Mode.day.getDesc(now_time - milli_time);// *天前
			} else {
				result = getYearMonthDay(publish_time);// 年月日
			}
		} catch (ParseException e) {
		}
		return result;

	}

	/**
	 * 时间模式
	 * 
	 */
	private enum Mode {
		/**
		 * compareValue is the largest elapsed time, in ms, that this unit describes. getDesc
		 * rounds the gap to the nearest unit, so a gap under 30 s rounds to 0 minutes and shows
		 * "刚刚".
		 */
		minute(1000L * 60 * 60, "分钟前") {
			@Override
			public String getDesc(long time) {
				int min = Math.round(time / 60000f);
				return min == 0 ? "刚刚" : min + desc;
			}
		},
		hour(1000L * 60 * 60 * 24, "小时前") {
			@Override
			public String getDesc(long time) {
				return Math.round(time / 3600000f) + desc;
			}
		},
		day(1000L * 60 * 60 * 24 * 3, "天前") {
			@Override
			public String getDesc(long time) {
				return Math.round(time / 86400000f) + desc;
			}
		},
		week(1000L * 60 * 60 * 24 * 7 * 10, "周前") {
			@Override
			public String getDesc(long time) {
				return Math.round(time / 604800000f) + desc;
			}
		},
		month(1000L * 60 * 60 * 24 * 30 * 12, "月前") {
			@Override
			public String getDesc(long time) {
				return Math.round(time / 2592000000f) + desc;
			}
		},
		year(1000L * 60 * 60 * 24 * 30 * 12, "年前") {
			@Override
			public String getDesc(long time) {
				return Math.round(time / 31104000000f) + desc;
			}
		};

		long compareValue;
		String desc;

		Mode(long compareValue, String desc) {
			this.compareValue = compareValue;
			this.desc = desc;
		}

		public String getDesc(long time) {
			return "某时某刻";
		}
	};

	private static String getYear(Calendar calendar) {
		return String.valueOf(calendar.get(Calendar.YEAR));
	}

	private static String getMonth(Calendar calendar) {
		// Calendar.MONTH counts from 0, so January becomes "1".
		return String.valueOf(calendar.get(Calendar.MONTH) + 1);
	}

	private static String getDay(Calendar calendar) {
		return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	}

	// 输入参数（1-31） 返回减一后从0开始的值
	public static int fixMonth(int month) {
		if (month < 1 || month > 31) {
			throw new RuntimeException("Month out of range");
		}
		return month - 1;
	}

	// 输入1234567（周一到周日）
	// 转换成（日一二三四五六）1234567
	public static int fixWeekday(int w) {
		if (w < 1 || w > 7) {
			throw new RuntimeException("weekday  out of range");
		}
		// Maps to Calendar's numbering: 1 (Monday) becomes 2, Calendar.MONDAY, and 7 (Sunday)
		// becomes 1, Calendar.SUNDAY.
		return w == 7 ? 1 : w + 1;
	}

	public static Date getDate(int month, int day) {
		int m = fixMonth(month);
		// The year and time of day stay at the current values, and only month and day are set. A
		// lenient Calendar rolls day 31 of a 30-day month into the first of the next month.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, m);
		cal.set(Calendar.DATE, day);
		return cal.getTime();
	}

	public static boolean sameDate(Date d1, Date d2) {
		// The deprecated Date getters read fields in the default time zone and ignore the time of
		// day.
		return d1.getMonth() == d2.getMonth() && d1.getDate() == d2.getDate()
				&& d1.getYear() == d2.getYear();
	}

	public static Date getNow() {
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}

	public static String getDateString(Date date, String formatString) {
		SimpleDateFormat format = new SimpleDateFormat(formatString);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return format.format(date);
	}

	public static long getTimeFromString(String dataString, String formatString) {
		SimpleDateFormat format = new SimpleDateFormat(formatString);
		// On unparseable text this parse overload returns null instead of throwing, so the getTime
		// call below then throws NullPointerException.
		Date date = format.parse(dataString, new ParsePosition(0));
		return date.getTime();
	}

	public static Date addDays(Date date, int i) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding to DAY_OF_YEAR carries across months and years: Dec 30 plus 3 gives Jan 2 of the
		// next year, and a negative i moves back.
		calendar.add(Calendar.DAY_OF_YEAR, i);
		return calendar.getTime();
	}

	/**
	 * Whole calendar days between the two dates, in either order; also across a year end.
	 */
	public static int calDayDiff(Date date1, Date date2) {
		Calendar calendar = Calendar.getInstance();
		// Adding each instant's own zone offset, DST included, before dividing by one day of ms
		// numbers local calendar days. So 23:00 and 01:00 the next morning differ by 1 even though
		// they are only two hours apart.
		long nowInt = (date1.getTime() + calendar.getTimeZone().getOffset(date1.getTime())) / 86400000L;
		long startInt = (date2.getTime() + calendar.getTimeZone().getOffset(date2.getTime())) / 86400000L;
		// Returns the absolute difference, so argument order does not matter.
		if (startInt > nowInt) {
			return (int) (startInt - nowInt);
		}
		return (int) (nowInt - startInt);
	}

	/**
	 * Compares only the single Calendar field given by type. For example, with Calendar.MONTH,
	 * March 2014 and March 2015 count as the same.
	 */
	public static boolean isSame(Date date1, Date date2, int type) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		int nowInt = calendar.get(type);
		calendar.setTime(date2);
		int startInt = calendar.get(type);
		if (startInt == nowInt) {
			return true;
		}
		return false;
	}

}
