/*
 * Fans out broadcasts from a single shared BroadcastReceiver to a list of listeners. A caller adds
 * listeners, registers the receiver for one or more actions with the given context, and
 * unregisters it when done. Every listener receives every intent the receiver gets, so each
 * listener must check getAction itself. The ACTION constants are plain strings equal to their
 * names.
 */
package com.lorvenia.crazysight.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReceiverManager {

	public static final String ACTION_RELOAD_SIGHT_ORDER_LIST = "ACTION_RELOAD_SIGHT_ORDER_LIST";
	public static final String ACTION_RELOAD_HOTEL_ORDER_LIST = "ACTION_RELOAD_HOTEL_ORDER_LIST";
	public static final String ACTION_RELOAD_SIGHT_COMMENT = "ACTION_RELOAD_SIGHT_COMMENT";
	public static final String ACTION_RELOAD_TOPIC = "ACTION_RELOAD_TOPIC"; 
	public static final String ACTION_FAVLIST_CHANGE = "ACTION_FAVLIST_CHANGE";
	public static final String ACTION_LOGINED = "ACTION_LOGINED";
	public static final String ACTION_CITY_CHANGED="ACTION_CITY_CHANGED";
	public static final String ACTION_PROVINCE_CHANGED="ACTION_PROVINCE_CHANGED";
	public static final String ACTION_BAIDU_LOCATION_CHANGED="ACTION_BAIDU_LOCATION_CHANGED";
	public static final String ACTION_BAIDU_LOCATION_FAIL="ACTION_BAIDU_LOCATION_FAIL";
	public static final String ACTION_AREAINFO_CHANGED = "ACTION_AREAINFO_CHANGED";
	public static final String ACTION_WEIXIN_LOGIN_SUCC = "ACTION_WEIXIN_LOGIN_SUCC";
	private boolean isRegistered = false;
	private Context mContext;
	/**
	 * Listeners are only ever added, and none is removed when the receiver is unregistered.
	 */
	private List<OnReceiveListener> mListeners = new ArrayList<OnReceiveListener>();
	
	public ReceiverManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Calls the listeners in the order they were added. Adding a listener from inside a callback
	 * would change the list during this iteration.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Iterator<OnReceiveListener> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				OnReceiveListener listener = iterator.next();
				listener.onReceive(intent);
			}
		}
	};

	/**
	 * Each call registers the same receiver with a new single-action filter on mContext, and
	 * records that at least one registration was made.
	 */
	public void registerReceiver(String action) {
		IntentFilter intentFilter = new IntentFilter(action);
		mContext.registerReceiver(mReceiver, intentFilter);
		isRegistered = true;
	}
	
	public void setOnReceiveListener(OnReceiveListener listener) {
		mListeners.add(listener);
	}
	
	/**
	 * The flag makes a second call, or a call with no prior registration, do nothing.
	 */
	public void unregisterReceiver() {
		if (isRegistered) {
			mContext.unregisterReceiver(mReceiver);
			isRegistered = false;
		}
	}
	

	
	public interface OnReceiveListener {
		
		public void onReceive(Intent intent);
		
	}
}
