/*
 * Wraps the Baidu LocationClient, shared through getInstance, to take one location fix and report
 * it to a single MBLocationListener. startListening stores the listener, resets the attempt
 * counter, registers this object, starts the client and requests a location. Each
 * onReceiveLocation call counts an attempt. Codes treated as fixes cache the location and notify
 * at once. Failure codes are reported only when the count reaches MAXCOUNT. Every reported outcome
 * unregisters and stops the client, so the next fix needs another startListening.
 */
package com.lorvenia.crazysight.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorvenia.crazysight.CrazySightApplication;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.umeng.analytics.MobclickAgent;

/**
 * baidu location listener
 * 
 * 
 */
public class BaiduLocationProxy implements BDLocationListener {
    /**
     * Lazily created by getInstance; the constructor is also public, so other instances can exist.
     */
    private static BaiduLocationProxy instance = null;
    private LocationClient mLocClient;
    private MBLocationListener mbLocationListener;
    /**
     * Results received since the last startListening, compared with MAXCOUNT before a failure is
     * reported.
     */
    private int gpsCount = 0;
    private final static int MAXCOUNT = 5;
    private Context context;
    private static final String TAG = BaiduLocationProxy.class.getSimpleName();
    
    
    /**
     * Keeps the application context for analytics events and profile writes, and asks for GCJ-02
     * coordinates with GPS enabled.
     */
    public BaiduLocationProxy(Context c) {
        context = c.getApplicationContext();
        mLocClient  = new LocationClient(c);
        LocationClientOption option = new LocationClientOption();
        option.setProdName("android-景点特价门票");
        option.setCoorType("gcj02");
        option.setOpenGps(true);
        // A scan span of 1000 ms keeps results arriving while the client runs, and the MAXCOUNT
        // retry logic relies on these repeated results.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
    }
    
    /**
     * The Context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized BaiduLocationProxy getInstance(Context c) {
        if(null == instance)
            instance = new BaiduLocationProxy(c);
        return instance;
    }
    
    
    /**
     * Replaces any earlier listener, so only the latest caller is notified, and gives this session
     * a fresh count of MAXCOUNT attempts.
     */
    public void startListening(MBLocationListener listener) {
        MB.d("MBDebug", "baidu location start listening");
        mbLocationListener = listener;
        gpsCount = 0;
        // Registers and starts only when the client is stopped, so repeat calls don't register
        // this listener twice.
        if(mLocClient != null && !mLocClient.isStarted()) {
            mLocClient.registerLocationListener(this);
            mLocClient.start();
        }
        MB.d("MBDebug", "baidu location is start and request");
        // Runs even when the client was already started, so a repeat call still asks for a new
        // result.
        mLocClient.requestLocation();
    }
    
    /**
     * Called after every reported outcome; the client stays stopped until startListening runs
     * again.
     */
    public void stopListening() {
        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Incremented before the null checks, so null results and results arriving with no
        // listener also use up attempts.
        gpsCount++;
        if(location != null && mbLocationListener != null) {
            int errorCode = location.getLocType();
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(location.getLocType());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append("\nlontitude : ");
            sb.append(location.getLongitude());
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            MB.print("MBDebug", sb.toString());

            // failure codes are only reported after MAXCOUNT attempts
            switch (errorCode) {
            // Codes 61, 161, 66 and 68 count as fixes and succeed on any attempt, whatever
            // gpsCount is.
            case 61:
                MB.print("MBDebug", "定位-GPS定位结果");
                MobclickAgent.onEvent(context, "gps_success", "定位-GPS定位结果");
                locSuccess(location);
                break;
            case 161:
                MB.print("MBDebug", "定位-网络定位结果");
                MobclickAgent.onEvent(context, "gps_success", "定位-网络定位结果");
                locSuccess(location);
                break;
            case 66:
                MB.print("MBDebug", "定位-离线定位结果");
                MobclickAgent.onEvent(context, "gps_success", "定位-离线定位结果");
                locSuccess(location);
                break;
            case 167:
                // Example: with MAXCOUNT 5, the first four results carrying 167 are ignored and
                // the fifth reports an error; a fix arriving earlier ends the session first.
                if(gpsCount >= MAXCOUNT) {
                    MB.print("MBDebug", "定位-server定位失败，没有对应的位置信息");
                    MobclickAgent.onEvent(context, "badgps", "定位-server定位失败，没有对应的位置信息");
                    locError();
                }
                break;
            // Codes 63 and 67 go to onLocationFaile, while 167, 0 and unlisted codes go to
            // onLocationError, so the listener can tell these two groups apart.
            case 63:
                // error code 63 网络连接失败
                if(gpsCount >= MAXCOUNT) {
                    MB.print("MBDebug", "定位-网络连接失败");
                    MobclickAgent.onEvent(context, "badgps", "定位-网络连接失败");
                    locFaile();
                }
                break;
            case 0:
                if(gpsCount >= MAXCOUNT) {
                    MB.print("MBDebug", "定位-无效定位结果");
                    MobclickAgent.onEvent(context, "badgps", "定位-无效定位结果");
                    locError();
                }
                break;
            case 67:
                // error code 67 离线定位失败
                if(gpsCount >= MAXCOUNT) {
                    MB.print("MBDebug", "定位-离线定位失败");
                    MobclickAgent.onEvent(context, "badgps", "定位-离线定位失败");
                    locFaile();
                }
                break;
            case 68:
                MB.print("MBDebug", "定位-网络请求失败,基站离线定位结果");
                MobclickAgent.onEvent(context, "gps_success", "定位-网络请求失败,基站离线定位结果");

                locSuccess(location);
                break;
            // Any code not listed above counts as an error once the attempts are used up.
            default:
                if(gpsCount >= MAXCOUNT) {
                    MB.print("MBDebug", "定位-unkown");
                    MobclickAgent.onEvent(context, "badgps", "定位-unknow");
                    locError();
                }
                break;
            }
            
        } else {
            // Only logged; the client keeps running and the attempt still counts toward MAXCOUNT.
            MB.d("MBDebug", "baidu location is null");
        }
        
    }

    @Override
    public void onReceivePoi(BDLocation localtion) {
        
    }
    
    
    /**
     * Stores the fix in the static CrazySightApplication field and in the profile's latitude and
     * longitude before notifying, so both are already updated when the listener runs.
     */
    private void locSuccess(BDLocation location) {
        CrazySightApplication app = (CrazySightApplication)context.getApplicationContext();
        CrazySightApplication.mBaiduLocation = location;
        ProfileConstant.getInstance(context).setLat(location.getLatitude());
        ProfileConstant.getInstance(context).setLng(location.getLongitude());
        mbLocationListener.onLocationChanged(location);
        // The client is stopped after the callback returns, so a listener that calls
        // startListening from inside onLocationChanged has that session stopped at once.
        stopListening();
    }
    
    /**
     * Both failure paths notify the listener and then stop the client; they differ only in which
     * callback they invoke.
     */
    private void locFaile() {
        mbLocationListener.onLocationFaile();
        stopListening();
    }
    
    private void locError() {
        mbLocationListener.onLocationError();
        stopListening();
    }
}
