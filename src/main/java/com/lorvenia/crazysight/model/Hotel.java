/*
 * Models a hotel list item whose numeric values arrive as strings and are parsed on read, with
 * empty input read as 0. getRealImage joins a fixed base, a size folder and the relative img path.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

public class Hotel extends Bean {
	private static final String base_img_url = "http://ustatic.17u.cn/hotel/";

	public long getHotelId() {
		return TextUtils.isEmpty(hotelId) ? 0 : Long.parseLong(hotelId);
	}

	private String hotelId;
	private String img;

	/**
	 * Returns null when img is empty, even for a null sizeCode; otherwise a null sizeCode throws
	 * NullPointerException in the switch. Example: ImageSizeS with img "/a.jpg" gives the base
	 * followed by "small/a.jpg".
	 */
	public String getRealImage(Hotel.SizeCode sizeCode) {
		String img_url = null;
		if (!TextUtils.isEmpty(img)) {
			switch (sizeCode) {
			case ImageSizeS:
				img_url = base_img_url + "small" + img;
				break;

			case ImageSizeM:
				img_url = base_img_url + "middle" + img;
				break;

			case ImageSizeL:
				img_url = base_img_url + "o_large" + img;
				break;

			case ImageSizeO:
				img_url = base_img_url + "origin" + img;
				break;
			default:
				img_url = base_img_url + "middle" + img;
				break;
			}
		}
		return img_url;
	}

	private String address;

	public String getAddress() {
		return address;
	}

	public String getHotelName() {
		return hotelName;
	}

	private String hotelName;

	private String recommendLevel;// 推荐星级

	public float getRecommendLevel() {
		return TextUtils.isEmpty(recommendLevel) ? 0 : Float.parseFloat(recommendLevel);
	}

	private String bizSectionName;

	/**
	 * Returns null for empty input or the literal text "null", so callers get only real section
	 * names.
	 */
	public String getBizSectionName() {
		return TextUtils.isEmpty(bizSectionName) || bizSectionName.equals("null") ? null : bizSectionName;
	}

	private String distance;// 与目的地距离

	public double getDistance() {
		return TextUtils.isEmpty(distance) ? 0 : Double.parseDouble(distance);
	}

	private int lowestPrice;// 最低价格

	public int getLowestPrice() {
		return lowestPrice;
	}

	// 枚举酒店图片尺寸
	public enum SizeCode {
		ImageSizeS(0), ImageSizeM(2), ImageSizeL(3), ImageSizeO(4);
		private int nCode;

		private SizeCode(int _nCode) {
			this.nCode = _nCode;
		}
	}
}
