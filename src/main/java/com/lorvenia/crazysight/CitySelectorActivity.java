/*
 * Shows a fast-scrolling city list made of a located-city row, hot cities and all cities, and
 * saves the city the user taps as their chosen city. onResume starts two separate flows.
 * loadCities fetches and parses the city list and builds the adapter. The location listener, on
 * each fix, asks the server to turn it into a LocationInfo through the shared
 * locationMBJsonHttpResponseHandler. The located-city row is the one-element gpsCity list, and
 * gpsStatus records whether it shows waiting, success or failure; onItemClick reads the maps and
 * that status to decide what a tap does.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.location.MBLocationListener;
import com.lorvenia.crazysight.model.Cities;
import com.lorvenia.crazysight.model.LocationInfo;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ViewUtil;
import com.drabenix.android.indexablelistview.ContentAdapter;
import com.drabenix.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CitySelectorActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Seeded with a single placeholder key in onCreate; only its key set is used, to create the
     * one-element gpsCity list.
     */
    private Map<String, Long> mGpsMap = new HashMap<String, Long>();
    /**
     * Hot city name to city id, filled by parseCities; its size decides where the hot section ends
     * in onItemClick.
     */
    private final Map<String, Long> mHotMap = new HashMap<String, Long>();
    /**
     * City name to city id for the indexed section, filled by parseCities.
     */
    private final Map<String, Long> mCityMap = new HashMap<String, Long>();
    /**
     * City name to its City record, used to find the province id and name of a tapped hot or
     * indexed city.
     */
    private final Map<String, Cities.City> mAllCityList = new HashMap<String, Cities.City>();
    private MBJsonHttpResponseHandler locationMBJsonHttpResponseHandler;
    private IndexableListView mListView;
    private ContentAdapter mAdapter;
    private List<String> mHots;
    private List<String> mCities;
    private List<String> gpsItems;
    private MBLocationListener locationListener;

    /**
     * Taps on the located row are ignored while this is 0, retry location when it is -1, and
     * select the stored located city when it is 1.
     */
    private int gpsStatus = 0;//0:waiting for locating 1:locate success -1:locate unsuccess
    /**
     * Holds exactly one element, so set(0, ...) can replace the label. The adapter is built from
     * this list, so once the adapter exists the label changes through setGpsCity instead.
     */
    private List<String> gpsCity = new ArrayList<String>();
    /**
     * Set in onDestroy before the superclass call, so the city-list handlers and the location
     * success handler that answer later skip their work.
     */
    private boolean isDestroy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_selector);

        findViewById(R.id.back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText("选择城市");
        findViewById(R.id.fav).setVisibility(View.INVISIBLE);

        mListView = (IndexableListView)findViewById(R.id.listview);
        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(this);

        //定位中
        ViewUtil.setEmptyView(this, mListView, R.layout.empty_progress);
        // The reload button sits inside the empty view; loadCities shows it on a network error and
        // reloadData hides it again.
        mReloadBtn = mListView.getEmptyView().findViewById(R.id.empty);
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
        // 初始化定位中
        mGpsMap.put("正在定位中...", 0L);
        gpsCity = new ArrayList<String>(mGpsMap.keySet());
        // 百度定位回调
        locationMBJsonHttpResponseHandler = new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                setErrorLocationInfo();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                setErrorLocationInfo();
            }

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    LocationInfo locationInfo = PojoParser.parseLocationInfo(response.toString());
                    setLocationInfo(locationInfo);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        };

        //定位
        mBaidu = getBaidu();
        // Each fix marks GPS as ready in the profile and sends a lookup request. The BDLocation
        // argument is not read here; getLoactaion builds its parameters from the context.
        locationListener = new MBLocationListener() {
            @Override
            public void onLocationChanged(BDLocation location) {
                super.onLocationChanged(location);
                MB.print("MBDebug", "location success");
                ProfileConstant.getInstance(CitySelectorActivity.this).setGps_ready(true);
                getLoactaion(CitySelectorActivity.this);
            }

            @Override
            public void onLocationFaile() {
                super.onLocationFaile();
                setErrorLocationInfo();
            }

            @Override
            public void onLocationError() {
                super.onLocationError();
                setErrorLocationInfo();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the city list is fetched again and, on success, a new adapter
        // replaces the old one; location listening restarts at the same time.
        loadCities();
        mBaidu.startListening(locationListener);
    }

    /**
     * Location parameters come from Params.putLoc, and the reply goes to the shared handler, which
     * ends in setLocationInfo or setErrorLocationInfo.
     */
    private void getLoactaion(Context context) {
        Params params = new Params(context);
        params.putLoc(context);
        HTTPREQ.LOCATION.execute("", params, locationMBJsonHttpResponseHandler);
    }

    private void getLocationByIp(Context context) {
        HTTPREQ.LOCATION_BY_IP.execute("", new Params(context), locationMBJsonHttpResponseHandler);
    }
    //定位到城市
    private void setLocationInfo(LocationInfo locationInfo) {
        ProfileConstant.getInstance(this).setCityId(locationInfo.cityId);
        ProfileConstant.getInstance(this).setCityName(locationInfo.cityName);
        ProfileConstant.getInstance(this).setProvinceId(locationInfo.provinceId);
        ProfileConstant.getInstance(this).setProvinceName(locationInfo.provinceName);
        if (mAdapter != null) {
            mAdapter.setGpsCity(locationInfo.cityName);
            mAdapter.notifyDataSetChanged();
        }else {
            gpsCity.set(0, locationInfo.cityName);
        }
        gpsStatus = 1;
    }
    //定位不成功
    private void setErrorLocationInfo() {
        if (mAdapter != null) {
            mAdapter.setGpsCity("定位失败,请点击重新获取");
            mAdapter.notifyDataSetChanged();
        }else {
            gpsCity.set(0, "定位失败,请点击重新获取");
        }
        gpsStatus = -1;
    }

    /**
     * Status goes back to 0 first, so taps on the located row are ignored until a new result
     * arrives.
     */
    private void setRetryLocationInfo() {
        gpsStatus = 0;
        if (mAdapter != null) {
            mAdapter.setGpsCity("正在重新获取定位信息...");
            mAdapter.notifyDataSetChanged();
        }else {
            gpsCity.set(0, "正在重新获取定位信息...");
        }
    }

    /**
     * On success the parsed maps become the hot and indexed lists, and the adapter is built with
     * the current gpsCity list, so a label set earlier carries over. pinyinMap is built fresh for
     * each response and handed only to the adapter. On a transport error the empty view swaps its
     * progress spinner for the no-network message and reload button.
     */
    private void loadCities() {
        HTTPREQ.CITY_LIST.execute("", null, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    Map<String, Character> pinyinMap = new HashMap<String, Character>();
                    PojoParser.parseCities(response.toString(), mHotMap, mCityMap, pinyinMap, mAllCityList);

                    if(mHotMap == null || mCityMap == null)return;
                    mHots = new ArrayList<String>(mHotMap.keySet());
                    mCities = new ArrayList<String>(mCityMap.keySet());
                    mAdapter = new ContentAdapter(CitySelectorActivity.this, gpsCity, mHots, mCities, pinyinMap);
                    mListView.setAdapter(mAdapter);
                }
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                if (!isDestroy) {
                    onNetworkError();
                    mListView.getEmptyView().findViewById(R.id.progress).setVisibility(View.GONE);
                    mReloadBtn.setVisibility(View.VISIBLE);
                    ((TextView)mListView.getEmptyView().findViewById(R.id.empty_info)).setText("网络似乎有点不给力啊 ˙︹˙");
                    ((TextView)mListView.getEmptyView().findViewById(R.id.empty_info_desc)).setText("请重新检查网络后点击重新加载");
                    ((ImageView)mListView.getEmptyView().findViewById(R.id.empty_image)).setImageResource(R.drawable.icon_no_wifi);
                }
            }
        });
    }


    @Override
    protected void reloadData() {
        super.reloadData();
        mListView.getEmptyView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mReloadBtn.setVisibility(View.GONE);
        loadCities();
        reloadLocation();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                exit();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        long cityId;
        long provinceId;
        String provinceName;
        if (!mAdapter.isPinned(pos)) { // 点击的是城市
            if (pos > 1 || gpsStatus != 0) { // >1部分 或者 =1部分 但不是正在定位中
                if (pos <= 1 && gpsStatus == -1) { // 重新获取定位信息
                    reloadLocation();
                } else { // 存储数据
                    ContentAdapter.Item item = (ContentAdapter.Item) mAdapter.getItem(pos);
                    if (pos <= 1) { // 定位的部分
                        cityId = ProfileConstant.getInstance(this).getCityId();
                        provinceId = ProfileConstant.getInstance(this).getProvinceId();
                        provinceName = ProfileConstant.getInstance(this).getProvinceName();
                    } else if (pos > 1 && pos <= mHotMap.size()+1){ // 热门城市部分 点击前加1
                        cityId = mHotMap.get(item.text);
                        provinceId = mAllCityList.get(item.text).province_id;
                        provinceName = mAllCityList.get(item.text).province_name;
                    } else { // 索引城市的部分 点击前加1
                        cityId = mCityMap.get(item.text);
                        provinceId = mAllCityList.get(item.text).province_id;
                        provinceName = mAllCityList.get(item.text).province_name;
                    }
                    // The choice goes into the separate my-city fields, leaving the located-city
                    // fields untouched, and the ACTION_CITY_CHANGED broadcast announces it.
                    ProfileConstant.getInstance(this).setMyCityId(cityId);
                    ProfileConstant.getInstance(this).setMyCityName(item.text);
                    ProfileConstant.getInstance(this).setMyProvinceId(provinceId);
                    ProfileConstant.getInstance(this).setMyProvinceName(provinceName);
                    sendBroadcast(new Intent("ACTION_CITY_CHANGED"));
                    // On first launch the flag is cleared and the main screen opens in place of
                    // this one; otherwise the screen just closes.
                    if (ProfileConstant.getInstance(this).getIsFirstLaunch()) {
                        ProfileConstant.getInstance(this).setIsFirstLaunch(false);
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        exit();
                    }

                }
            }
        }
    }

    /**
     * Reuses the same listener, so a retry ends in the same success and error paths as the first
     * attempt.
     */
    private void reloadLocation() {
        mBaidu.startListening(locationListener);
        setRetryLocationInfo();
    }

    @Override
    public void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
}
