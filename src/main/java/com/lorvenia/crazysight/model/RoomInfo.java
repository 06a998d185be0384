/*
 * Holds one room type's data and turns raw string codes into display text. Missing values, the
 * literal text "null" and numeric codes are mapped to fixed Chinese labels. Numeric ids stored as
 * strings become -1 when empty. The nested Policy and PolicyInfo types follow the same pattern,
 * and getBreakfast reads its text through PolicyInfo.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class RoomInfo extends Bean {
	
	private String photoUrl;
	private String roomTypeId;
	
	private String roomName;
	private String breakfast;
	private PolicyInfo price_policy_info;
	private String roomBreakfast;

	private int avg_price;
	private int order_price;
	private String floor;
	private String area;
	
	private String bed;
	private String allowAddBed;
	private String adsl;
	private String noSmoking;
	private Policy policy[];
			
	/**
	 * Returns null when no photo path is stored, because getRealImage builds a URL only for a
	 * non-empty path.
	 */
	public String getPhotoUrl(SizeCode code) {
		return getRealImage(photoUrl, code);
	}
	
	public String getRoomName() {
		return roomName;
	}
	
	/**
	 * Takes its text from the price policy name, not from the breakfast fields. A missing policy
	 * and a blank or "null" policy name both give 无早餐.
	 */
	public String getBreakfast() {
		PolicyInfo p = getPrice_policy_info();
		if (p == null ) return "无早餐";
		return p.getPolicyName();
	}
	
	public PolicyInfo getPrice_policy_info() {
		return price_policy_info;
	}
	
	/**
	 * Returns null rather than an empty list when there are no policies. Otherwise it returns a
	 * new list, so adding or removing entries does not change the array.
	 */
	public ArrayList<Policy> getPolicy() {
		if (policy == null || policy.length <= 0) return null;
		return new ArrayList<Policy>(Arrays.asList(policy));
	}
	
	/**
	 * The server may send the word "null" as text, so it is treated the same as a missing value.
	 */
	public String getBed() {
		if ((bed == null) || (bed.equals("null")))
			return "无信息";
		else 
			return bed;
	}

	
	public int getAvg_price() {
		return avg_price;
	}

	public int getOrder_price() {
		return order_price;
	}
	
	/**
	 * @return the floor
	 */
	public String getFloor() {
		return floor;
	}	
	
	public String getRoomBreakfast() {
		return roomBreakfast;
	}

	public String getArea() {
		if ((area == null) || (area.equals("null")))
			return "无信息";
		else 
			return area;
	}

	
	/**
	 * Only a missing value, "null" or "0" means no extra bed; any other value, even an unknown
	 * code, gives 可加床.
	 */
	public String getAllowAddBed() {
		if ((allowAddBed == null) || (allowAddBed.equals("null"))
			|| (allowAddBed.equals("0")))
			return "不可加床";
		else 
			return "可加床";
	}


	/**
	 * Maps broadband codes 0 to 4 to labels. Any code outside that range, and a missing value,
	 * fall back to 无.
	 */
	public String getAdsl() {
		if (adsl == null) 
			return "无";
		else if (adsl.equals("0")) 
			return "无";
		else if (adsl.equals("1")) 
			return "免费";
		else if (adsl.equals("2"))
			return "部分免费";
		else if (adsl.equals("3"))
			return "收费";
		else if (adsl.equals("4"))
			return "部分收费";
		else 
			return "无";
	}


	/**
	 * Codes 0 and 2 both give 无烟房. Unknown codes give 无信息, as a missing value does.
	 */
	public String getNoSmoking() {
		if (noSmoking == null)
			return "无信息";
		else if (noSmoking.equals("0"))
			return "无烟房";
		else if (noSmoking.equals("1"))
			return "可无烟处理";
		else if (noSmoking.equals("2"))
			return "无烟房";
		else if (noSmoking.equals("3"))
			return "无烟楼层";
		else 
			return "无信息";
	}
	
	
	/**
	 * Gives -1 for an empty id. A non-numeric id makes Long.parseLong throw NumberFormatException.
	 */
	public long getRoomTypeId() {
		if (TextUtils.isEmpty(roomTypeId)) return -1;
		return Long.parseLong(roomTypeId);
	}

	/**
	 * Inserts a size folder before the stored path. ImageSizeL uses "o_large", and the default
	 * case matches ImageSizeM. For an empty path the result stays null.
	 */
	private String getRealImage(String img, SizeCode sizeCode) {
		String base_img_url = "http://ustatic.17u.cn/hotel/";
		String image = null;
		if (!TextUtils.isEmpty(img)) {
			switch (sizeCode) {
			case ImageSizeS:
				image = base_img_url + "small" + img;
				break;
			case ImageSizeM:
				image = base_img_url + "middle" + img;
				break;
			case ImageSizeL:
				image = base_img_url + "o_large" + img;
				break;
			case ImageSizeO:
				image = base_img_url + "origin" + img;
				break;
			default:
				image = base_img_url + "middle" + img;
				break;
			}
			return image;
		}
		return image;
	}
	
	public enum SizeCode {
		ImageSizeS(0), ImageSizeM(2), ImageSizeL(3), ImageSizeO(4);

		private int nCode;

		private SizeCode(int _nCode) {
			nCode = _nCode;
		}
	}
	
	
	/**
	 * Each numeric getter returns -1 for an empty string. A non-numeric value throws
	 * NumberFormatException.
	 */
	public static class Policy implements Serializable {
		private String description;
		private String beginDate;
		private String endDate;	
		private String overTime;
		private String overRooms;
		private String danBaoType;

		public int getOverTime() {
			if (TextUtils.isEmpty(overTime)) return -1;
			return Integer.parseInt(overTime);
		}
		
		public int getOverRooms() {
			if (TextUtils.isEmpty(overRooms)) return -1;
			return Integer.parseInt(overRooms);
		}
		
		public int getDanBaoType() {
			if (TextUtils.isEmpty(danBaoType)) return -1;
			return Integer.parseInt(danBaoType);
		}
		
		public String getDescription() {
			return description;
		}
				
		public String getBeginDate() {
			return beginDate;
		}

		public String getEndDate() {
			return endDate;
		}	
	
	}
	
	
	/**
	 * Its ids and counts are kept as strings and parsed on read, with -1 standing for an empty
	 * value.
	 */
	public static class PolicyInfo {
		private String policyId;
		private String policyName;	
		private String roomStatusTotal;

		private Continuous continuous;
		
		public static class Continuous {
			private String continuousDays;
			
			public int getContinuousDays() {
				if (TextUtils.isEmpty(continuousDays)) return -1;
				return Integer.parseInt(continuousDays);
			}
		}
		
		public long getPolicyId() {
			if (TextUtils.isEmpty(policyId)) return -1;
			return Long.parseLong(policyId);
		}
		
		public int getRoomStatusTotal() {
			if (TextUtils.isEmpty(roomStatusTotal)) return -1;
			return Integer.parseInt(roomStatusTotal);
		}
		
		public Continuous getContinuous() {
			return continuous;
		}
		
		/**
		 * Used by RoomInfo.getBreakfast. A blank name and the text "null" both fall back to 无早餐.
		 */
		public String getPolicyName() {
			if (!TextUtils.isEmpty(policyName) && !policyName.equals("null")) return policyName;
			return "无早餐";
		}
	}
	
}
