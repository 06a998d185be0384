/*
 * Keeps the app's user profile and location settings in one process-wide object backed by a
 * private SharedPreferences file named after the package. The constructor loads the persisted
 * fields once. Setters for those fields update the field and also commit the new value. The
 * current city and province, coordinates, GPS flag, network type and image URL bases live only in
 * memory and return to their defaults when a new instance is built.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 在data/data/软件包下创建一个配置文件
 */
public class ProfileConstant {

	/**
	 * Created on the first getInstance call; later calls ignore their context argument.
	 */
	private static ProfileConstant instance = null;
	private SharedPreferences settings = null;
	/**
	 * Replaced by a fresh settings.edit() in every persisting setter, so no edit carries over
	 * between setters.
	 */
	private SharedPreferences.Editor editor = null;
	
	private String sessionid = "";
	private long userid = 0;
	private String username = "";
	private String mobile = "";
	private String card = "";
	private String email = "";
	
	private String networkType;
	/**
	 * Defaults for the image URL bases. TCImageUtil appends the size and path to them, and only
	 * the hotel base needs an added separator.
	 */
	private String tcimage_url_base = "http://upload.17u.com/uploadfile/scenerypic_common/";
	private String tchotelimage_url_base = "http://ustatic.17u.cn/hotel";
	private int notify_power = 1;

	private Boolean isLogin = false;
	
	/**
	 * -1 is the value before any id is set. These four fields (city and province ids and names)
	 * are never written to preferences.
	 */
	private long cityId = -1;
	private String cityName ="";
	
	private long provinceId = -1;
	private String provinceName="";
	
	/**
	 * The user's own city and province, which, unlike cityId and cityName, are persisted under
	 * keys of the same names.
	 */
	private String myCityName="";
	private String myProvinceName ="";
	private long myCityId = -1;
	private long myProvinceId = -1;
	
	private double lng = 0;
	private double lat = 0;
	private Boolean gps_ready = false;
	
	private Boolean isFirstLaunch = true;
	
	private String avatar = "";
	private String nickname = "";
	private Boolean isSaveflow = false;
	private int numMessages = 0;
	private String avatarUrl = "";
	private String image_regular;
	private int messageNumConfig = 0;
	/**
	 * Synchronized so that two threads calling first at the same moment cannot build two instances
	 * that would read preferences separately.
	 */
	public static synchronized ProfileConstant getInstance(Context context) {
		if (null == instance) {
			instance = new ProfileConstant(context);
		}
		return instance;
	}
	
	public int getNumMessages() {
		return numMessages;
	}
	/**
	 * commit writes synchronously before the field changes, so a later instance built from
	 * preferences sees the same count.
	 */
	public void setNumMessages(int num) {
		editor = settings.edit();
		editor.putInt("numMessages", num);
		editor.commit();
		this.numMessages = num;
	}
	/**
	 * Preferences must be opened first, because every later line reads from them and setIsSaveflow
	 * writes through the editor.
	 */
	private ProfileConstant(Context context) {
		settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		editor = settings.edit();
		sessionid = settings.getString("sessionid", "");
		userid = settings.getLong("userid", 0);
		username = settings.getString("username", "");
		mobile = settings.getString("mobile", "");
		card = settings.getString("card", "");
		email = settings.getString("email", "");
		myCityName = settings.getString("myCityName", "");
		myProvinceName = settings.getString("myProvinceName", "");
		myCityId = settings.getLong("myCityId", -1);
		myProvinceId = settings.getLong("myProvinceId", -1);
		isFirstLaunch = settings.getBoolean("isFirstLaunch", true);
		// Read once here; afterwards it changes only through setNetworkType.
		networkType = NetWorkUtil.getNetworkName(context);
		avatar = settings.getString("avatar", "");
		avatarUrl = settings.getString("avatarUrl", "");
		nickname = settings.getString("nickname", "");
		// Goes through the setter, so the loaded value is committed straight back under the
		// "saveflow" key.
		setIsSaveflow(settings.getBoolean("saveflow", false));
		numMessages = settings.getInt("numMessages", 0);
		notify_power = settings.getInt("notify_power", 1);
		isLogin = settings.getBoolean("isLogin", false);
		image_regular = settings.getString("image_regular", "");
		messageNumConfig = settings.getInt("messageNumConfig", 0);
	}

	public Boolean getIsLogin() {
		return isLogin;
	}
	public void setIsLogin(Boolean isLogin) {
		editor = settings.edit();
		editor.putBoolean("isLogin", isLogin);
		editor.commit();
		this.isLogin = isLogin;
	}
	
	public String getSessionid() {
		return sessionid;
	}

	public void setSessionId(String sessionid) {
		editor = settings.edit();
		editor.putString("sessionid", sessionid);
		editor.commit();
		this.sessionid = sessionid;
	}
	/**
	 * Stores the text as given under "image_regular"; it is not parsed here.
	 */
	public void setImgRule(String ruleJSONString) {
		image_regular = ruleJSONString;
		editor = settings.edit();
		editor.putString("image_regular", ruleJSONString);
		editor.commit();
	}
	public String getImgRule(){
		return image_regular;
	}
	public int getMessageNumConfig() {
		return messageNumConfig;
	}

	public void setMessageNumConfig(int messageNumConfig) {
		this.messageNumConfig = messageNumConfig;
		editor = settings.edit();
		editor.putInt("messageNumConfig", messageNumConfig);
		editor.commit();
	}

	public long getUserid() {
		return userid;
	}
	
	public void setUserid(long userid) {
		this.userid = userid;
		editor = settings.edit();
		editor.putLong("userid", userid);
		editor.commit();
	}

	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
		editor = settings.edit();
		editor.putString("username", username);
		editor.commit();
	}
	
	public String getMobile() {
		return mobile;
	}
	
	public void setMobile(String mobile) {
		this.mobile = mobile;
		editor = settings.edit();
		editor.putString("mobile", mobile);
		editor.commit();
	}

	public String getCard() {
		return card;
	}
	
	public void setCard(String card) {
		this.card = card;
		editor = settings.edit();
		editor.putString("card", card);
		editor.commit();
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		editor = settings.edit();
		editor.putString("email", email);
		editor.commit();
	}
	
	public String getNetworkType() {
		return networkType;
	}
	
	/**
	 * Memory only; the next instance reads the type again from NetWorkUtil.
	 */
	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}
	
	public String getTcimage_url_base() {
		return tcimage_url_base;
	}

	public void setTcimage_url_base(String tcimage_url_base) {
		this.tcimage_url_base = tcimage_url_base;
	}

	public int getNotify_power() {
		return notify_power;
	}

	public void setNotify_power(int notify_power) {
		editor = settings.edit();
		editor.putInt("notify_power", notify_power);
		editor.commit();
		this.notify_power = notify_power;
	}

	public long getCityId() {
		return cityId;
	}

	/**
	 * The in-memory city and province setters below do not commit, unlike the setMy* setters.
	 */
	public void setCityId(long cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public long getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(long provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public String getMyCityName() {
		return myCityName;
	}

	public void setMyCityName(String myCityName) {
		editor = settings.edit();
		editor.putString("myCityName", myCityName);
		editor.commit();
		this.myCityName = myCityName;
	}

	public String getMyProvinceName() {
		return myProvinceName;
	}

	public void setMyProvinceName(String myProvinceName) {
		editor = settings.edit();
		editor.putString("myProvinceName", myProvinceName);
		editor.commit();
		this.myProvinceName = myProvinceName;
	}
	
	public long getMyCityId() {
		return myCityId;
	}

	public void setMyCityId(long myCityId) {
		editor = settings.edit();
		editor.putLong("myCityId", myCityId);
		editor.commit();
		this.myCityId = myCityId;
	}

	public long getMyProvinceId() {
		return myProvinceId;
	}

	public void setMyProvinceId(long myProvinceId) {
		editor = settings.edit();
		editor.putLong("myProvinceId", myProvinceId);
		editor.commit();
		this.myProvinceId = myProvinceId;
	}

	public double getLng() {
		return lng;
	}

	/**
	 * lng and lat start at 0 and are never persisted, so read gps_ready before trusting them.
	 */
	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public Boolean getGps_ready() {
		return gps_ready;
	}

	public void setGps_ready(Boolean gps_ready) {
		this.gps_ready = gps_ready;
	}

	public Boolean getIsFirstLaunch() {
		return isFirstLaunch;
	}

	public void setIsFirstLaunch(Boolean isFirstLaunch) {
		editor = settings.edit();
		editor.putBoolean("isFirstLaunch", isFirstLaunch);
		editor.commit();
		this.isFirstLaunch = isFirstLaunch;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		editor = settings.edit();
		editor.putString("avatar", avatar);
		editor.commit();
		this.avatar = avatar;
	}
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		editor = settings.edit();
		editor.putString("nickname", nickname);
		editor.commit();
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		editor = settings.edit();
		editor.putString("avatarUrl", avatarUrl);
		editor.commit();
		this.avatarUrl = avatarUrl;
	}

	public Boolean getIsSaveflow() {
		return isSaveflow;
	}

	/**
	 * Stored under "saveflow", which is the key the constructor reads back.
	 */
	public void setIsSaveflow(Boolean isSaveflow) {
		editor = settings.edit();
		editor.putBoolean("saveflow", isSaveflow);
		editor.commit();
		this.isSaveflow  = isSaveflow;
	}
	public String getTchotelimage_url_base() {
		return tchotelimage_url_base;
	}

	public void setTchotelimage_url_base(String tchotelimage_url_base) {
		this.tchotelimage_url_base = tchotelimage_url_base;
	}

}
