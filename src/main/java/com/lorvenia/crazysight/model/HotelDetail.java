/*
 * Models hotel detail data: name, street, image paths and comment counts. convertToPromos wraps
 * each path as a Promo, using the private getRealImage at the large size and an empty banner URL.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HotelDetail extends Bean {

	private String street;

	public String getHotelName() {
		return hotelName;
	}

	/**
	 * Falls back to the fixed placeholder text when street is empty or the literal "null".
	 */
	public String getStreet() {
		return TextUtils.isEmpty(street) || street.equals("null") ? "暂无地址" : street;
	}

	private String hotelName;
	private String[] image_list;
	public String[] getImage_list() {
		return image_list;
	}

	private CommentCount commentCount;

	public CommentCount getCommentCount() {
		return commentCount;
	}

	public static class CommentCount {
		/**
		 * Counts arrive as strings; empty or null gives 0, and non-numeric text throws
		 * NumberFormatException.
		 */
		public int getCommentTotal() {
			return TextUtils.isEmpty(commentTotal) ? 0 : Integer.parseInt(commentTotal);
		}

		public int getCommentGood() {
			return TextUtils.isEmpty(commentGood) ? 0 : Integer.parseInt(commentGood);
		}

		private String commentTotal;
		private String commentGood;
		private String commentBad;
		private String commentMid;
	}

	private enum SizeCode {
		ImageSizeS(0), ImageSizeM(2), ImageSizeL(3), ImageSizeO(4);
		private int nCode;

		private SizeCode(int _nCode) {
			this.nCode = _nCode;
		}
	}
	/**
	 * Same rule as Hotel.getRealImage: null for an empty img, otherwise the base, size folder and
	 * img joined.
	 */
	private String getRealImage(String img, SizeCode sizeCode) {
		String base_img_url = "http://ustatic.17u.cn/hotel/";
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

	/**
	 * Returns null, not an empty list, when image_list is null; an empty path gives a Promo with a
	 * null image URL.
	 */
	public List<Promo> convertToPromos() {
		List<Promo> promos = null;
		if(image_list != null) {
			promos = new ArrayList<Promo>();
			for(String img : image_list) {
				Promo promo = new Promo(getRealImage(img, SizeCode.ImageSizeL), "");
				promos.add(promo);
			}
		}
		return promos;
	}
}
