/*
 * Builds hotel guarantee rules from a policy parsed as the server sends it. It checks which flags
 * and guarantee type cal sets for a first argument, compared with overTime, and a room count,
 * compared with overRooms.
 */
package com.lorvenia.crazysight.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Date;

/** The guarantee rules a hotel booking rests on, from a policy as the server sends it. */
public class DanBaoTest {

	private static DanBao danBao(int type, String overRooms, String overTime) {
		RoomInfo.Policy policy = new Gson().fromJson("{\"danBaoType\":\"" + type + "\",\"overRooms\":\"" + overRooms
				+ "\",\"overTime\":\"" + overTime + "\",\"beginDate\":\"1900-01-01\",\"endDate\":\"3000-01-01\"}",
				RoomInfo.Policy.class);
		return new DanBao(policy, new Date());
	}

	@Test
	public void alwaysGuaranteeAndFullPaymentFlags() {
		DanBao full = danBao(0b00010, "", "");
		full.cal(12, 1);
		assertTrue(full.isNeedDanBao());
		assertTrue(full.isNeedQuanE());
		assertEquals(DanBao.DANBAO_TYPE_ALWAYS, full.getDanBaoType());

		DanBao firstNight = danBao(0b00110, "", "");
		firstNight.cal(12, 1);
		assertTrue(firstNight.isNeedDanBao());
		assertFalse(firstNight.isNeedQuanE());

		DanBao none = danBao(0b00000, "", "");
		none.cal(23, 9);
		assertFalse(none.isNeedDanBao());
	}

	@Test
	public void roomAndTimeThresholdsAreRecomputedOnEachCall() {
		DanBao rooms = danBao(0b10001, "2", "");
		rooms.cal(12, 2);
		assertFalse(rooms.isNeedDanBao());
		// Threshold "2" is exceeded only by 3 rooms. A later call with 1 clears the flag again, so
		// the flags reflect only the latest call.
		rooms.cal(12, 3);
		assertTrue(rooms.isNeedDanBao());
		assertEquals(DanBao.DANBAO_TYPE_OVER_ROOMS, rooms.getDanBaoType());
		rooms.cal(12, 1);
		assertFalse(rooms.isNeedDanBao());

		DanBao time = danBao(0b01001, "", "20");
		time.cal(20, 5);
		assertFalse(time.isNeedDanBao());
		// The time threshold "20" likewise needs 21; 20 itself does not trigger a guarantee.
		time.cal(21, 5);
		assertTrue(time.isNeedDanBao());
		assertEquals(DanBao.DANBAO_TYPE_OVER_TIME, time.getDanBaoType());

		DanBao closedHours = danBao(0b00001, "", "");
		closedHours.cal(0, 1);
		// Bit pattern 0b00001 with no threshold bits reports the always type at 0 with one room.
		assertEquals(DanBao.DANBAO_TYPE_ALWAYS, closedHours.getDanBaoType());
	}
}
