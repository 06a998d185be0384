/*
 * Request parameters for the app's HTTP calls: each instance starts with the stored session id,
 * and extra overloads add numbers as strings, location fields, and lookup by key.
 */
package com.lorvenia.crazysight.api;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.loopj.android.http.RequestParams;
import com.lorvenia.crazysight.util.ProfileConstant;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class Params extends RequestParams {
	
	private Context mContext;
	
	/**
	 * The context is stored before setupSession because that method reads the profile through it.
	 */
	public Params(Context context) {
		mContext = context;
		setupSession();
	}
	
	private void setupSession() {
		put("session_id", ProfileConstant.getInstance(mContext).getSessionid());
	}
	
	public void putLoc(BDLocation loc) {
		put("lat", String.valueOf(loc.getLatitude()));
		put("lng", String.valueOf(loc.getLongitude()));
		put("coord_type", "4");
	}
	
	/**
	 * Uses the coordinates saved in the profile rather than a fresh location fix.
	 */
	public void putLoc(Context context) {
		put("lat", String.valueOf(ProfileConstant.getInstance(context).getLat()));
		put("lng", String.valueOf(ProfileConstant.getInstance(context).getLng()));
		put("coord_type", "4");
	}
	
	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}
	
	public void put(String key, long value) {
		put(key, String.valueOf(value));
	}
	
	/**
	 * Scans the pairs in order and returns the first value whose name matches, or null when none
	 * does.
	 */
	public String get(String key) {
		List<BasicNameValuePair> params = getParamsList();
		for(BasicNameValuePair nvp : params) {
			if(nvp.getName().equals(key)) {
				return nvp.getValue();
			}
		}
		return null;
	}

}
