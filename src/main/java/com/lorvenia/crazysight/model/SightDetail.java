/*
 * Holds a sight's detail: its name, images and a list of purchase notices. A caller picks a notice
 * by index, and getNoticeString turns its seven fields into one labelled multi-line text. Because
 * getBuyNotice replaces a null list with an empty one, index lookups never see a null list.
 */
package com.lorvenia.crazysight.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SightDetail extends Bean{
	public String sceneryName;
	public String themeName;
	public int fav_status;
	public String address;
	public List<Image> imageList;
	public List<BuyNotice> buyNotice;
	
	/**
	 * Starts as an empty string, so the field is not null when no value is set.
	 */
	public String trafficInfo = "";
	
	public class Image extends Bean {
		public String imagePath;

		/**
		 * Adds a fixed image folder URL in front of the stored path. Returns null when there is no
		 * path.
		 */
		public String getRealImage() {
			if (this.imagePath != null)
				return "http://upload.17u.com/uploadfile/scenerypic_common/448_228/"
						+ imagePath;
			else
				return null;
		}
	}
	
	public static class BuyNotice implements Serializable {
		public String nType;
		public String nTypeName;
		public Info nInfo;

		public Info.Notice getNotice() {
			return nInfo == null ? null : nInfo.info;
		}

		public static class Info implements Serializable {
			public Notice info;
			
			public static class Notice implements Serializable {
				public String refund;
				public String notice;
				public String opentime;
				public String preferential;
				public String evidence;
				public String ticket_address;
				public String bill_statement;
				
				/**
				 * Returns false only when all seven fields are null or empty.
				 */
				public boolean hasContent() {
					if (TextUtils.isEmpty(refund) && TextUtils.isEmpty(notice) && TextUtils.isEmpty(opentime) &&
							TextUtils.isEmpty(preferential) && TextUtils.isEmpty(evidence) && TextUtils.isEmpty(ticket_address)
								&& TextUtils.isEmpty(bill_statement)) {
						return false;
					}
					return true;
				}
			}
		}
	}

	/**
	 * The first call replaces a null list with an empty one. Each call returns a new copy, so
	 * changing the result does not change the field.
	 */
	public ArrayList<BuyNotice> getBuyNotice() {
		if (buyNotice == null) buyNotice = new ArrayList<BuyNotice>();
		return new ArrayList<BuyNotice>(buyNotice);
	}
	
	/**
	 * Returns null when getNotice finds nothing. Any field that is null appears as the text "null"
	 * after its label.
	 */
	public String getNoticeString(int index) {
		String s = null;
		BuyNotice.Info.Notice n = getNotice(index);
		
		if (n != null) {
			s = "开放时间：" + n.opentime + "\n" +
				"取票地点：" + n.ticket_address + "\n" +
				"入园凭证：" + n.evidence + "\n" +
				"特惠政策：" + n.preferential + "\n" +
				"退改规则：" + n.refund + "\n" + 
				"发票说明：" + n.bill_statement + "\n" + 
				"温馨提示：" + n.notice + "\n";
		}
		
		
		return s;
	}
	
	/**
	 * An index at or past the list size gives null, as does a null entry or an entry without info.
	 * Each getBuyNotice call here makes a new copy.
	 */
	public BuyNotice.Info.Notice getNotice(int index) {
		if (!(getBuyNotice() ==null) && getBuyNotice().size() > index) {
			if ((getBuyNotice().get(index) != null) && (getBuyNotice().get(index).nInfo != null)) {
				return getBuyNotice().get(index).nInfo.info;
			}				
		}
		return null;
	}
	
}
