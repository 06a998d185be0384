package com.lorvenia.crazysight.util;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据图片返回情况和规则 生成相应大小的图片 
 * 
 */
public class ImgUrlByRule {
	
	/**
	 * 生成小图
	 * 
	 * @param originUrl 原图地址
	 */
	public static String getImgUrl(Context context, String originUrl, int index) {
		try {
			URL url = new URL(originUrl);
			String host = url.getHost();
			// The rule is a JSON object mapping a host to an array of size suffixes appended to
			// the original URL.
			String ruleString  = ProfileConstant.getInstance(context).getImgRule();
			try {
				JSONObject ruleJson = new JSONObject(ruleString);
				JSONArray imgArray = ruleJson.optJSONArray(host);
				// A host with no entry, or an index past the array end, yields "", returning the
				// original URL unchanged.
				String imgUrlsize  = imgArray == null ? "" : imgArray.optString(index);
				return originUrl + imgUrlsize;
			} catch (JSONException e) {
				MB.debug("JSONException: " + e.getMessage());
				return "";
			}
		} catch (MalformedURLException e) {
			MB.debug("MalformedURLException: " + e.getMessage());
			return "";
		}
	}
}
