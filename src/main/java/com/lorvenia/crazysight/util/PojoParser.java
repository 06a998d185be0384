/*
 * Turns server JSON text into model objects with Gson, by one of two paths. parseResultType first
 * takes the "result" member of an envelope object through getResult and parses only that text,
 * while parseType parses the whole string as the target type. Most public methods just pick a path
 * and a TypeToken. parseCities also fills four lookup maps the caller passes in, and parseAddress
 * stores a city and province on the application object. No state is kept between calls, and a new
 * Gson is built on each parse.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvenia.crazysight.CrazySightApplication;
import com.lorvenia.crazysight.model.AppendInfo;
import com.lorvenia.crazysight.model.AskList;
import com.lorvenia.crazysight.model.Category;
import com.lorvenia.crazysight.model.Cities;
import com.lorvenia.crazysight.model.Cities.City;
import com.lorvenia.crazysight.model.Comment;
import com.lorvenia.crazysight.model.Config;
import com.lorvenia.crazysight.model.FeedbackComment;
import com.lorvenia.crazysight.model.FoodInfo;
import com.lorvenia.crazysight.model.Hotel;
import com.lorvenia.crazysight.model.HotelComment;
import com.lorvenia.crazysight.model.HotelDetail;
import com.lorvenia.crazysight.model.HotelOrder;
import com.lorvenia.crazysight.model.HotelOrderDetail;
import com.lorvenia.crazysight.model.HotelStatus;
import com.lorvenia.crazysight.model.LocationInfo;
import com.lorvenia.crazysight.model.Login;
import com.lorvenia.crazysight.model.Message;
import com.lorvenia.crazysight.model.MyConfig;
import com.lorvenia.crazysight.model.Order;
import com.lorvenia.crazysight.model.OrderDetail;
import com.lorvenia.crazysight.model.Page;
import com.lorvenia.crazysight.model.Promo;
import com.lorvenia.crazysight.model.Province;
import com.lorvenia.crazysight.model.QQresp;
import com.lorvenia.crazysight.model.Register;
import com.lorvenia.crazysight.model.Restaurant;
import com.lorvenia.crazysight.model.RestaurantDetail;
import com.lorvenia.crazysight.model.RoomInfo;
import com.lorvenia.crazysight.model.Sight;
import com.lorvenia.crazysight.model.SightDetail;
import com.lorvenia.crazysight.model.SightDetailTicket;
import com.lorvenia.crazysight.model.SightReview;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.model.Submit;
import com.lorvenia.crazysight.model.Topic;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PojoParser {
	
	public static List<Promo> parsePromo(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Promo>>() {});
	}

	/**
	 * Shares its token and path with parseHotSights, so both accept the same response shape and
	 * differ only in which caller uses them.
	 */
	public static List<Sight> parseSights(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Sight>>() {});
	}
	
	public static List<Sight> parseHotSights(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Sight>>() {});
	}

	public static List<Order> parseOrders(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Order>>() {});
	}
	public static List<HotelOrder> parseHotelOrders(String resultString) {
		return parseResultType(resultString, new TypeToken<List<HotelOrder>>() {});
	}
	
	public static  MyConfig parseMyConfig(String resultString) {
		return parseResultType(resultString, new TypeToken<MyConfig>() {});
	}
	
	public static LocationInfo parseLocationInfo (String resultString) {
		return parseResultType(resultString, new TypeToken<LocationInfo> () {});
	}

	public static Login parseLogin(String resultString) {
		return parseResultType(resultString, new TypeToken<Login>() {});
	}
	/**
	 * Uses parseType, so the Register fields must sit at the top level of the response, not under
	 * "result".
	 */
	public static Register parseRegister(String resultString) {
		return parseType(resultString, new TypeToken<Register>() {});
	}
	
	public static OrderDetail parseOrderDetail(String resultString) {
		return parseResultType(resultString, new TypeToken<OrderDetail>(){});
	}
	public static HotelOrderDetail parseHotelOrderDetail(String resultString) {
		return parseResultType(resultString, new TypeToken<HotelOrderDetail>(){});
	}
	
	/**
	 * Submit, Status, AppendInfo, QQresp and HotelStatus are also read from the top level of the
	 * response with parseType.
	 */
	public static Submit parseSubmit(String resultString){
		return parseType(resultString, new TypeToken<Submit>(){});
	}

	public static Status parseStatus(String resultString){
		return parseType(resultString, new TypeToken<Status>(){});
	}
	
	public static AppendInfo parseAppendInfo(String resultString){
		return parseType(resultString, new TypeToken<AppendInfo>(){});
	}
	public static QQresp parseQQresp(String resultString){
		return parseType(resultString, new TypeToken<QQresp>(){});
	}

	public static HotelStatus parseHotelStatus(String resultString){
		return parseType(resultString, new TypeToken<HotelStatus>(){});
	}
	
	/**
	 * Parses the city groups under "result", then indexes every city by name into the caller's
	 * maps. Nothing is cleared first, so the maps can be pre-filled and are only added to. If
	 * parsing yields null, null is returned and no map is touched.
	 */
	public static List<Cities> parseCities(String resultString,Map<String,Long> hmap,Map<String,Long> cmap, Map<String,Character> pinyinMap,Map<String,City> lmap) {
		List<Cities> cityList =  parseResultType(resultString, new TypeToken<List<Cities>>(){});
		if (null == cityList) return null;
		for (int i = 0; i < cityList.size(); ++i) {
			Cities cs = cityList.get(i);
			for (City c : cs.city_list) {
				// A group whose begin_key is "hot" puts its cities into hmap, and every other
				// group puts its cities into cmap. The same name can therefore appear in both maps
				// when a city is listed as hot and also under its own key.
				if (cs.begin_key.equals("hot")) {
					hmap.put(c.city_name, c.city_id);
				}else {
					cmap.put(c.city_name, c.city_id);
				}
				// Stores the first character of the group key, so a city listed under "hot" gets
				// 'h'. Groups are visited in list order, so for a duplicate name the last group
				// wins in pinyinMap and lmap.
				pinyinMap.put(c.city_name, cs.begin_key.charAt(0) );
				lmap.put(c.city_name, c);
			}
		}
		return cityList;
	}
	
	/**
	 * Parses the whole string as the token's type. The TypeToken subclass keeps the generic type
	 * at runtime, so List<Promo> builds Promo objects rather than untyped maps.
	 */
	public static <T> T parseType(String resultString, TypeToken<T> token) {
		Gson gson = new Gson();
		return gson.fromJson(resultString, token.getType());
	}

	/**
	 * Takes the "result" member out of the envelope first. For '{"result":[{...}]}', getResult
	 * returns the text '[{...}]', which Gson then parses as the list. If getResult returns null,
	 * Gson returns null for null input, so the caller gets null.
	 */
	public static <T> T parseResultType(String resultString, TypeToken<T> token) {
		String result = getResult(resultString);
		Gson gson = new Gson();
		return gson.fromJson(result, token.getType());
	}
	
	public static SightDetail parseSightDetail(String resultString) {
		return parseResultType(resultString, new TypeToken<SightDetail>(){});
	}
	
	public static List<Province> parseProvinces(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Province>>() {});
	}

	public static SightDetailTicket parseSightDetailTicket(String resultString) {
		return parseResultType(resultString, new TypeToken<SightDetailTicket>(){});
	}
	
	public static List<SightReview> parseSightReview(String resultString) {
		return parseResultType(resultString, new TypeToken<List<SightReview>>(){});
	}
	
	public static List<Restaurant> parseRestaurant(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Restaurant>>(){});
	}

	public static RestaurantDetail parseRestaurantDetail(String resultString) {
		return parseResultType(resultString, new TypeToken<RestaurantDetail>(){});
	}
	/**
	 * Reuses RestaurantDetail, so only the fields present in this response are filled. Gson leaves
	 * every other field at the value the object already had when it was created.
	 */
	public static RestaurantDetail parseRestaurantFavStatus(String resultString) {
		return parseResultType(resultString, new TypeToken<RestaurantDetail>(){});
	}

	public static List<Hotel> parseHotel(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Hotel>>(){});
	}
	
	public static HotelDetail parseHotelDetail(String resultString) {
		return parseResultType(resultString, new TypeToken<HotelDetail>(){});
	}
	
	public static List<RoomInfo> parseRoomInfo(String resultString) {
		return parseResultType(resultString, new TypeToken<List<RoomInfo>>(){});
	}
	
	public static List<HotelComment> parseHotelComments(String resultString) {
		return parseResultType(resultString, new TypeToken<List<HotelComment>>(){});
	}
	
	public static List<FoodInfo> parseFoodInfo(String resultString) {
		return parseResultType(resultString, new TypeToken<List<FoodInfo>>(){});
	}
	
	public static List<Category> parseCategories(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Category>>(){});
	}
	
	public static List<Topic> parseTopics(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Topic>>(){});
	}
	
	public static List<AskList> parseAskLists(String resultString) {
		return parseResultType(resultString, new TypeToken<List<AskList>>(){});
	}
	
	/**
	 * The Direct variants parse the whole string, for responses where the object or list is not
	 * wrapped in a "result" member.
	 */
	public static AskList parseAskListsDirect(String resultString) {
		return parseType(resultString, new TypeToken<AskList>(){});
	}
	
	public static List<FeedbackComment> parseFeedbackComments(String resultString) {
		return parseResultType(resultString, new TypeToken<List<FeedbackComment>>(){});
	}
	public static Topic parseTopicDirect(String resultString) {
		return parseType(resultString, new TypeToken<Topic>(){});
	}
	
	public static List<Message> parseMessages(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Message>>(){});
	}
	
	public static List<Comment> parseComments(String resultString) {
		return parseResultType(resultString, new TypeToken<List<Comment>>(){});
	}
	public static List<FeedbackComment> parseFeedbackCommentsDirect(String resultString) {
		return parseType(resultString, new TypeToken<List<FeedbackComment>>(){});
	}
	public static List<Comment> parseCommentsDirect(String resultString) {
		return parseType(resultString, new TypeToken<List<Comment>>(){});
	}
	
	public static Config parseConfig(String resultString) {
		return parseResultType(resultString, new TypeToken<Config>(){});
	}
	
	public static List<String> parseStringList(String resultString) {
		return parseResultType(resultString, new TypeToken<List<String>>(){});
	}
	
	/**
	 * optString returns the member as text; when the member is an array or object, that text is
	 * its JSON serialisation, ready for a second parse. A missing key gives an empty string. Input
	 * that is not a JSON object throws JSONException, which is swallowed here, leaving null.
	 */
	public static String getResult(String string) {
		String result = null;
		try {
			JSONObject obj = new JSONObject(string);
			result = obj.optString("result");
		}
		catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * Parses the whole string as a Page, with no "result" unwrapping. Null or empty input returns
	 * null without calling Gson.
	 */
	public static Page extractPage(String string) {
		Page page;
		if (TextUtils.isEmpty(string)) {
			page = null;
		}
		else {
			Gson gson = new Gson();
			page = gson.fromJson(string, new TypeToken<Page>(){}.getType());	
		}
		return page;
	}
	/**
	 * Reads result.addressComponent.city and .province from a JSON response and writes them to the
	 * application object's mMyCity and mMyProvince fields. Any failure is printed, not thrown, so
	 * callers always return normally.
	 */
	public static void parseAddress(Context context,String result){
		System.out.println("----------------------------------citypares adrees");
		String city = "";
		String province = "";
		// A null result leaves city empty. The JSONObject constructor then fails inside the try
		// below, so empty strings are what get stored.
		if(result == null)
			city = "";
		// 1. 先拿到：“addressComponent”标签的值
		try {
			JSONObject jsonObject = new JSONObject(result);
			// If "result" or "addressComponent" is absent, optJSONObject gives null and the next
			// call throws. The catch then leaves both values empty, because optString itself never
			// throws.
			JSONObject resultObject = jsonObject.optJSONObject("result");
			JSONObject addressComponent = resultObject.optJSONObject("addressComponent");
			city = addressComponent.optString("city");
			province = addressComponent.optString("province");
			if (city != null) {
				// Removes only the first occurrence of that one character from the city name.
				city = city.replaceFirst("市", "");
			}

		} catch (Exception e) {
			e.printStackTrace(); 
		} 
		// The cast throws if the application object is not a CrazySightApplication. The exception
		// is caught and printed, and nothing is stored.
		try{
			((CrazySightApplication) context.getApplicationContext()).mMyCity = city;
			((CrazySightApplication) context.getApplicationContext()).mMyProvince = province;
		}
		catch(Exception e){ 
			e.printStackTrace(); 
		}
	
	}
}
