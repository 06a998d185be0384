/*
 * Models a sight's ticket data, how far ahead it must be booked and its ticket policies. Each
 * policy entry P turns raw strings into display text, a range of valid dates, open days and closed
 * dates. getBeginDate and getEndDate give the first and last bookable moments. Open values are
 * parsed as given or passed through DateUtil.fixWeekday, depending on openDateType.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.util.DateUtil;
import com.lorvenia.crazysight.util.MB;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SightDetailTicket extends Bean {
	
	public Scenery scenery;
	
	//预订截止时间描述，如"当天12:00前"或"前1天12:00"
	public String getAhead() {
		// Returns an empty string, not null, so callers can use the result in text directly.
		if (scenery == null || scenery.ahead == null) return "";
		Ahead a = scenery.ahead;
		StringBuffer sb = new StringBuffer();
		if (a.day == 0) {
			sb.append("当天");
		}else {
			sb.append("前");
			sb.append(String.valueOf(a.day));
			sb.append("天");
		}
		sb.append(a.time);
		// The word "前" goes after the time only for a same-day deadline; for earlier days it was
		// already put before the count.
		if (a.day == 0) {
			sb.append("前");
		}
		return sb.toString();
	}
	
	public static class Ahead implements Serializable {
		public int day;
		public String time;
		
		/**
		 * Parses "HH:mm" into a Date on the formatter's default day. Text that cannot be parsed
		 * gives null rather than an exception.
		 */
		public Date getTime() {
			if (TextUtils.isEmpty(time)) return null;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");		
			return sdf.parse(time, new ParsePosition(0));
		}
	}


	public static class Scenery {
		public long sceneryId;
		public Ahead ahead;
		public Policy policy;
	}	
	
	public class Policy {	
		public List<P> p;
	}
	
	public static class P implements Serializable {
		public long ticketId;
		public String policyId;
		public String timeLimit;
		
		public String policyName;
		public String ticketName;
		
		public String tcPrice;
		public String price;
		public String bDate;
		public String eDate;
		
		public int pMode;
		public int useCard;		
		
		public String gMode;
		
		public int minT;
		public int maxT;
		
		public int openDateType;
		public String closeDate;
		public String openDateValue;
		
		public String remark;
		public String containItems;
				
		public int isNeedMail;
		public int advanceDay;		
		
		public int realName;
		
		public Date getTime() {
			if (TextUtils.isEmpty(timeLimit)) return null;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");		
			return sdf.parse(timeLimit, new ParsePosition(0));
		}
		
		//获取可购买数量范围，如"1-99"
		public String getReadableT() {
			// For example, minT=0 and maxT=0 give "1-99", and minT=2 and maxT=2 give "2".
			int min = getMinT();
			int max = getMaxT();
			String s = null;
			if (min == max) {
				s = String.valueOf(min);
			}else {
				s = String.valueOf(min) + "-" + String.valueOf(max);
			}
			return s;
		}
		
		public int getMinT() {
			// A zero minimum is treated as 1 ticket.
			int min = (minT == 0) ? 1 : minT;
			return min;
		}
		
		public int getMaxT() {
			// Defaults to 99 only when both bounds are zero. minT=0 with maxT=5 gives 5.
			int max = (minT == maxT && maxT == 0) ? 99 : maxT;
			return max;
		}
		
		//获取在本月可开放的日期 如3,6,9...
		public int[] getOpenedDaysOfMonth() {
			return getOpenedValues();
		}
		
		//获取可开放的周几 如1~7
		public int[] getOpenedWeekdays() {
			return getOpenedValues();
		}
			
		
		/**
		 * Splits the comma list and trims each entry. The value is used as given when openDateType
		 * is 1; for any other type it goes through DateUtil.fixWeekday. Returns null for an empty
		 * value and throws NumberFormatException on a non-numeric entry.
		 */
		public int[] getOpenedValues() {
			int[] open = null;
			if (!TextUtils.isEmpty(openDateValue)) {
				String[] s = openDateValue.split(",");
				open = new int[s.length];
				int i = 0;
				for (String o : s) {
					if (openDateType == 1) {
						//直接获取
						open[i] = Integer.parseInt(o.trim());
					}else {
						//需要修正
						open[i] = DateUtil.fixWeekday(Integer.parseInt(o.trim()));
					}
					i++;
				}
			}
			return open;
		}
		
		
		/**
		 * Returns the later of now and bDate. The dash format is tried first, then the slash
		 * format. For example, a bDate in the past gives now, and one in the future gives bDate.
		 * Text in neither format also gives now.
		 */
		public Date getBeginDate() {
			Date d = Calendar.getInstance().getTime();
			if (!TextUtils.isEmpty(bDate)) {
				
				MB.print("MBDebug", "cal debug bDate is " + bDate.toString());
				MB.print("MBDebug", "cal debug bd is " + d.toString());
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date rawBd = sdf.parse(bDate, new ParsePosition(0));
				if (rawBd == null) {
					SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					rawBd = s.parse(bDate, new ParsePosition(0));
				}
				if (rawBd != null) {
					MB.print("MBDebug", "cal debug rawbd is " + rawBd.toString());
					if (d.getTime() > rawBd.getTime()) return d;
					else return rawBd;
				}
			}		
			return d;
		}
		
		
		/**
		 * Tries the dash format, then the slash format; with no eDate the end is set 8 months from
		 * now. One day is added so the end date is inclusive. If eDate is set but neither format
		 * parses, the 8-month default is used as well.
		 */
		public Date getEndDate() {
			Date d = null;
			if (!TextUtils.isEmpty(eDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				d = sdf.parse(eDate, new ParsePosition(0));
				if (d == null) {
					SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					d = s.parse(eDate, new ParsePosition(0));
				}
			}
			if (d == null) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, 8);		
				d = c.getTime();
			}
			
			// This runs for the parsed date and for the 8-month default alike.
			Calendar c = Calendar.getInstance();		
			c.setTime(d);
			c.add(Calendar.DATE, 1);
			return c.getTime();
		}
		
		
		/**
		 * Each comma entry must hold two numbers split by "-", which are passed to
		 * DateUtil.getDate. An entry without a dash throws ArrayIndexOutOfBoundsException. An
		 * empty closeDate gives null.
		 */
		public List<Date> getCloseDates() {
			List<Date> result = null;
			if (!TextUtils.isEmpty(closeDate)) {
				result = new ArrayList<Date>();
				String[] date = closeDate.split(",");
				for (String s : date) {
					String[] t = s.split("-");
					result.add(DateUtil.getDate(Integer.parseInt(t[0]), Integer.parseInt(t[1])));
				}
			}			
			return result;
		}
	}

}
