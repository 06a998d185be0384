/*
 * Decides from a room policy and an arrival date whether a booking needs DanBao and QuanE. The
 * constructor turns the policy type into a bit string and fixes level once. cal must run before
 * isNeedDanBao, isNeedQuanE or getDanBaoType, which start as false or 0.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.util.DateUtil;

import java.util.Date;

public class DanBao {
	private boolean mNeedDanBao = false;
	private boolean mNeedQuanE = false;
	private int level = 0;
	private RoomInfo.Policy mPolicy;
	public static final int DANBAO_TYPE_ALWAYS = 1;
	public static final int DANBAO_TYPE_OVER_ROOMS = 2;
	public static final int DANBAO_TYPE_OVER_TIME = 3;
	private int danBaoType = 0;
	private String mPolicyString;
	private Date mComeDate;

	/**
	 * isFengShi reads mPolicy and mComeDate, so both must be set before it runs.
	 */
	public DanBao(RoomInfo.Policy policy, Date comeDate) {
		mPolicy = policy;
		mComeDate = comeDate;

		int type = policy.getDanBaoType();
		// 担保类型按二进制位解析，补足为5位

		mPolicyString = convertToString(type);
		if (isFengShi()) {
			level += 0x20;// 32
		}
		if (mPolicyString.substring(0, 1).equals("1")) {
			level += 0x10;// 16
		}
		if (mPolicyString.substring(1, 2).equals("1")) {
			level += 0x8;// 8
		}
	}

	/**
	 * Example: type 9 gives "1001", padded to "01001"; index 0 stands for bit value 16 and index 4
	 * for 1. Types above 31 give strings longer than five characters.
	 */
	private String convertToString(final int type) {
		String s = Integer.toBinaryString(type);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5 - s.length(); i++) {
			sb.append("0");
		}
		sb.append(s);
		return sb.toString();
	}

	/**
	 * False when either date is empty or both equal the 1900-01-01/3000-01-01 pair; otherwise true
	 * only if arrival lies strictly between begin and end.
	 */
	private boolean isFengShi() {
		boolean isFengShi = false;
		String beginDateString = mPolicy.getBeginDate();
		String endDateString = mPolicy.getEndDate();
		String datePattern = "yyyy-MM-dd";

		if (!TextUtils.isEmpty(beginDateString) && !TextUtils.isEmpty(endDateString)
				&& (!"1900-01-01".equals(beginDateString) || !"3000-01-01".equals(endDateString))) {
			long begin = DateUtil.getTimeFromString(beginDateString, datePattern);
			long end = DateUtil.getTimeFromString(endDateString, datePattern);
			if (mComeDate.getTime() > begin && mComeDate.getTime() < end) {
				isFengShi = true;
			}
		}

		return isFengShi;
	}

	/**
	 * isNeedDanBao()和isNeedQuanE()的结果取决于传入的时间和房间数，每次调用都重新计算
	 */
	public void cal(int time, int rooms) {
		// Only the flags are reset here; danBaoType keeps its earlier value when no rule below
		// matches.
		mNeedDanBao = false;
		mNeedQuanE = false;
		// 是否有担保
		if (mPolicyString.substring(3, 4).equals("1")) {
			mNeedDanBao = true;
			danBaoType = DANBAO_TYPE_ALWAYS;
		}
		// 是否有封时
		if (mPolicyString.substring(4).equals("1")) {
			if (mPolicyString.substring(1, 2).equals("1")) {
				// 超过多少小时开始担保,-1是不封时
				if (mPolicy.getOverTime() != -1 && time > mPolicy.getOverTime()) {
					mNeedDanBao = true;
					danBaoType = DANBAO_TYPE_OVER_TIME;
				}
			}
			// Runs after the time rule, so when both trigger, the type ends as
			// DANBAO_TYPE_OVER_ROOMS. Example: "10001" with overRooms 2 and rooms 3 sets it, and
			// index 2 being "0" then sets mNeedQuanE.
			if (mPolicyString.substring(0, 1).equals("1")) {
				if (rooms > mPolicy.getOverRooms()) {
					mNeedDanBao = true;
					danBaoType = DANBAO_TYPE_OVER_ROOMS;
				}
			}
			// 不按房间数和时间区分时，总是需要担保
			if (mPolicyString.substring(0, 1).equals("0") && mPolicyString.substring(1, 2).equals("0")) {
				mNeedDanBao = true;
				danBaoType = DANBAO_TYPE_ALWAYS;
			}
		}
		if (mNeedDanBao && mPolicyString.substring(2, 3).equals("0")) {
			mNeedQuanE = true;
		}
	}

	public int getOverRooms() {
		return mPolicy.getOverRooms();
	}

	public int getDanBaoType() {
		return danBaoType;
	}
	
	// 0x20 封时期间，0x10 按房间数担保，0x8 按时间担保
	public int getLevel() {
		return level;
	}

	public boolean isNeedDanBao() {
		return mNeedDanBao;
	}

	public boolean isNeedQuanE() {
		return mNeedQuanE;
	}
}
