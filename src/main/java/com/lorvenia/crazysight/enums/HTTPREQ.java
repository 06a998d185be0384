/*
 * Each constant pairs a relative server path with the HTTP verb it is sent with, and sends the
 * request to MBRestClient. A caller picks a constant and calls execute or forumExecute with a path
 * suffix, optional RequestParams and a MBJsonHttpResponseHandler. The method joins base and the
 * suffix, logs the URL, marks the start of the request on the handler, then calls MBRestClient.get
 * or post. The two methods differ in the client type they pass and in how much they record on the
 * handler.
 */
package com.lorvenia.crazysight.enums;

import com.loopj.android.http.RequestParams;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.http.MBRestClient;
import com.lorvenia.crazysight.util.MB;

public enum HTTPREQ {
	
	
	/**
	 * Constants are grouped by the server area their path starts with; the second argument is
	 * always the lowercase string "get" or "post".
	 */
	CONFIG("/other/common/config/", "get"),
	CONFIG_IMG_RULE("/baade/user/common/config/", "get"),
	HOLIDAY("/other/common/check_holiday/", "get"),    // 节假日
	CITY_LIST("/district/list/allcity/", "get"), 
	PROVINCE_LIST("/district/list/province/", "get"),
	SERVICE_LOG("/monitor/client/log/", "get"),
	LOCATION("/other/common/location/", "get"),
	LOCATION_BY_IP("other/common/ip_location/", "get"),   // ip
	
	
	REGISTER_USER("/user/common/register", "post"),
	USER_LOGIN("/user/common/simple_login", "post"),
	USER_LOGOUT("/user/common/logout", "post"),
	BIND_THIRDPARTY("/user/common/auth_bind", "post"), // 绑定第三方
	THIRDPARTY_LOGIN("/user/common/auth_login", "post"), // 第三方登录
	BIND_PUSH("/user/common/bind_push", "post"),
	USER_FAVORITE_STORE("/user/favorite/restaurant", "post"), // 收藏餐厅
	USER_FAVORITE_SIGHT("/user/favorite/sight", "post"), // 收藏景点
	UPDATE_USER_INFO("/user/common/update", "post"), // 更新用户
	GET_VERIFY_MSG("/user/common/send_verify_msg_to_phone", "post"),
	RESET_PASSWORD("/user/common/reset_password", "post"),
			
			
	SIGHT_BANNER("/operate/banner/banner/", "get"),
	SEARCH_SIGHT("/sight/list/search_keyword/", "get"), 
	
	NEARBY_SIGHT("/sight/list/nearby/", "get"),
	PROVINCE_HOT_SIGHT("/sight/list/province_hot/", "get"),
	SIGHT_THEME("/theme/list/city/", "get"),  // 获取城市下主题列表
	SIGHT_SUGGEST("/sight/list/suggest/", "get"),
	SIGHT_TICKET("/sight/list/ticket/", "get"),      // 景点的票务
	SIGHT_DETAIL("/sight/common/detail/", "get"), 
	SIGHT_DETAIL_INFO("/sight/common/detail_info/", "get"),
	SIGHT_COMMENT("/sight/list/comment/", "get"),
	FAVORITE_SIGHT("/sight/list/favorite", "get"), // 收藏景点
	SIGHT_FAV_STATUS("/sight/common/fav_status/", "get"),  // 取收藏的状态
	SIGHT_SUGGEST_DEFAULT("/sight/list/suggest_default/", "get"), 
	SIGHT_BY_THEME("/sight/list/city_theme/", "get"),
	TTICKET_CAL("/sight/list/price_calendar/", "get"),    // 门票价格日历
	
			
	SUBMIT_SIGHT_ORDER("/order/sight/submit", "post"),   // 提交订单
	CANCEL_ORDER("/order/sight/cancel", "post"),  // 取消订单
	ORDER_NEW_DETAIL("/order/sight/new_detail/", "get"),  // 新的表现形式
	ORDER_DETAIL("/order/sight/detail/", "get"),
	ORDER_LIST("/order/list/sight/", "get"),
	ORDER_LIST_NEW("/order/list/new_sight/", "get"),
	HOTEL_ORDER_DETAIL("/order/hotel/detail/", "get"),
	HOTEL_ORDER_LIST("/order/list/hotel/", "get"), 
	HOTEL_ORDER_LIST_NEW("/order/list/new_hotel/", "get"),
	CANCEL_HOTEL_ORDER("/order/hotel/cancel", "post"),
	ORDER_PAY_URL("/order/sight/alipay_url/", "get"),
			
	SIGHT_NEARBY_STORE("/restaurant/list/nearby/", "get"),
	STORE_DETAIL("/restaurant/common/detail/", "get"),
	FAVORITE_STORE("/restaurant/list/favorite/", "get"), // 获取我的收藏里的美食列表
	STORE_FOOD_LIST("/restaurant/list/food/", "get"),
	STORE_FAV_STATUS("/restaurant/common/fav_status/", "get"),  // 餐厅的收藏信息
			
	FORUM_BANNER("/baade/group/banner/list/", "get"),
	GROUP_LIST("/baade/group/category/list/", "get"),
	GROUP_TOPIC_LIST("/baade/group/topic/list/", "get"),
	TOPIC_DETAIL("/baade/group/topic/detail/", "get"),
	NEW_TOPIC("/baade/group/topic/add", "post"),   // 发表新帖
	DELETE_TOPIC("/baade/group/topic/delete", "post"),   // 删除帖子
	COMMENT_LIST("/baade/group/comment/list/", "get"),
	MESSAGE_LIST("/baade/group/message/list/", "get"),   //   未读帖子
	ADD_COMMENT("/baade/group/comment/add", "post"),    // 发表评论
	
	HOTEL_LIST_NEARBY("/hotel/list/nearby/", "get"),     //   周边酒店
	HOTEL_LIST_BY_COORD("/hotel/list/by_coord/", "get"),	//按照坐标范围查找指定区域酒店
	HOTEL_DETAIL("/hotel/common/detail/", "get"),     //  酒店详情
	HOTEL_ROOM_INFO("/hotel/common/room_info/", "get"),     //   酒店房间信息
	HOTEL_COMMENT("/hotel/common/comment/", "get"),
	BANK_LIST("/hotel/list/cards", "get"),  //  银行信息列表
	HOTEL_SUBMIT("/order/hotel/submit", "post"),    //   提交酒店订单
	
	FEEDBACK_ASK_LIST("/faq/topic/list/", "get"),
	ADD_FEEDBACK_ASK_LIST("/faq/topic/add", "post"),    // 新增帖子
	FEEDBACK_DETAIL("/faq/topic/detail/", "get"),
	FEEDBACK_COMMENT_LIST("/faq/comment/list/", "get"),
	ADD_FEEDBACK_COMMENT("/faq/comment/add", "post"),    // 新增评论
			 
    GET_USER_INFO("/user/common/get_user_info/", "get"), //  获取用户信息
	ADD_SIGHT_COMMENT("/comment/comment/add", "post"),  //  添加景点点评
	/**
	 * The semicolon here ends the constant list; new endpoints must be added before it, separated
	 * by commas.
	 */
	GET_SIGHT_COMMENT_LIST("/comment/comment/list/", "get");  //  获取景点点评列表 
	
	/**
	 * Relative path, joined directly to the caller's suffix with no separator, so SIGHT_DETAIL
	 * with suffix "42" yields "/sight/common/detail/42".
	 */
	String base;
	/**
	 * Only an exact, case-sensitive "get" selects a GET request; any other value, including "GET",
	 * is sent as POST.
	 */
	String reqtype;
	
	HTTPREQ(String base, String reqtype) {
		this.base = base;
		this.reqtype = reqtype;
	}
	
	/**
	 * Sends the request with MBRestClient.TYPE_GENERAL and records the constant name and
	 * parameters on the handler, which forumExecute does not.
	 */
	public void execute(String append, RequestParams params, MBJsonHttpResponseHandler handler){
		MB.print(HTTPREQ.this.name() + "-url", base+append);
		// The handler receives the request name and start time before the call is sent, so both
		// are set by the time it handles the response.
		handler.setHttpReq(HTTPREQ.this.name());
		handler.recordReqBegin();
		// With null params the handler is still given a placeholder string, so it never holds a
		// missing parameter value.
		if (params != null) {
			MB.print(HTTPREQ.this.name() + "-param", params.toString());
			handler.setParams(params.toString());
		}else{
			handler.setParams("params is null");
		}
		// With an empty suffix, NEARBY_SIGHT requests "/sight/list/nearby/" as a GET.
		if (reqtype.equals("get")) {
			MBRestClient.get(base+append, params, handler, MBRestClient.TYPE_GENERAL);
			// The combined URL-plus-params log is written only for GET requests that have params.
			if (params  !=  null) {
				MB.print(HTTPREQ.this.name() + "-api", base+append+params.toString());
			}
		}
		else {
			// POST requests pass params unchanged and get no combined URL log.
			MBRestClient.post(base+append, params, handler, MBRestClient.TYPE_GENERAL);
		}
	}
	
	/**
	 * Same GET/POST choice as execute but uses MBRestClient.TYPE_FORUM and does not set the
	 * request name or params on the handler.
	 */
	public void forumExecute(String append, RequestParams params, MBJsonHttpResponseHandler handler){
		MB.print(HTTPREQ.this.name() + "-url", base+append);
		handler.recordReqBegin();
		if (reqtype.equals("get")) {
			// String concatenation writes "null" here when params is null rather than failing.
			MB.d("loge", "get, params: " + params);
			MBRestClient.get(base+append, params, handler, MBRestClient.TYPE_FORUM);
			if (params  !=  null) {
				MB.print(HTTPREQ.this.name() + "-api", base+append+params.toString());
			}
		}
		else {
			// POST requests through this path are logged with their params under the same tag as
			// the GET branch.
			MB.d("loge", "post, params: " + params);
			MBRestClient.post(base+append, params, handler, MBRestClient.TYPE_FORUM);
		}
	}



}
