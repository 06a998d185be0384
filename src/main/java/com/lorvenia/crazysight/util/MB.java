/*
 * Gates logcat output behind the DEBUG constant and reports HTTP request timing and errors as
 * analytics events. Log calls go through d() or Log.e only when DEBUG is true; it is false here,
 * so nothing is printed. Events go to MobclickAgent and, on SDK versions above 8, also to
 * AVAnalytics. The error reporters ask NetWorkUtil.isNetworkAvailable first and, with no
 * connection, log the shared network-error ID instead of their own.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.avos.avoscloud.AVAnalytics;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MB {
    /**
     * A compile-time constant, so the guarded Log calls are skipped entirely while it is false.
     */
    private static final boolean DEBUG = false;

    public static void print(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg + "");
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg) {
        if (DEBUG) {
            Log.e("error", msg);
        }
    }

    public static void debug(String json) {
        if (DEBUG) {

            try {
                // Pretty-prints valid JSON with an indent of 4. Text that fails to parse is logged
                // as-is.
                JSONObject obj = new JSONObject(json);
                d("*********", obj.toString(4));
            } catch (Exception ex) {
                d("", json);
            }
        }
    }

    public static void debug(String tag, String json) {
        // Without its own DEBUG check, this overload parses the JSON on every call, and only d()
        // suppresses the output.
        try {
            JSONObject obj = new JSONObject(json);
            d(tag, obj.toString(4));
        } catch (Exception ex) {
            d(tag, json);
        }
    }

    //网络请求
    private static final String REQUEST_EVENT_ID = "ZERG_MBHTTP";
    private static final String REQUEST_FAIL_EVENT_ID = "ZERG_MBHTTP_FAIL";
    private static final String REQUEST_HOST_ERROR_EVENT_ID = "ZERG_MBHTTP_ERROR_HOST";
    private static final String REQUEST_NEWORK_ERROR_EVENT_ID = "ZERG_MBHTTP_NETWORK_ERROR";
    private static final String REQUEST_TIMEOUT_ERROR_EVENT_ID = "ZERG_MBHTTP_ERROR_TIMEOUT";
    private static final String REQUEST_OTHER_ERROR_EVENT_ID = "ZERG_MBHTTP_ERROR_OTHER";
    /**
     * Read once when the class loads, and compared against 8 before each AVAnalytics call.
     */
    private static final int SYSVERSION =  Build.VERSION.SDK_INT; //sdk版本


    /**
     * Begin and end use the same event ID with req as the label, so each request must call both
     * with an identical req for the two to match.
     */
    public static void onHttpEventBegin(Context context, String req){
        MobclickAgent.onEventBegin(context, REQUEST_EVENT_ID, req);
    }

    public static void onHttpEventEnd(Context context, String req){
        MobclickAgent.onEventEnd(context, REQUEST_EVENT_ID, req);
    }

    public static void onHttpEventFailure( Context context, String req){
        MobclickAgent.onEvent(context,REQUEST_FAIL_EVENT_ID,req); // umeng
        if (SYSVERSION > 8) {
            AVAnalytics.onEvent(context, REQUEST_FAIL_EVENT_ID, req);
        }
    }

    public static void onHttpEventHostError( Context context, String req){
        // With no connected network, the failure is recorded as a network error rather than a host
        // error.
        if(NetWorkUtil.isNetworkAvailable(context)){
            MobclickAgent.onEvent(context,REQUEST_HOST_ERROR_EVENT_ID,req); // umeng
            if (SYSVERSION > 8) {
                AVAnalytics.onEvent(context, REQUEST_HOST_ERROR_EVENT_ID, req);
            }
        }else{
            MobclickAgent.onEvent(context,REQUEST_NEWORK_ERROR_EVENT_ID,req); // umeng
            if (SYSVERSION > 8) {
                AVAnalytics.onEvent(context, REQUEST_NEWORK_ERROR_EVENT_ID, req);
            }
        }

    }

    public static void onHTTPEventTimeoutError(Context context, String req){
        if(NetWorkUtil.isNetworkAvailable(context)){
            MobclickAgent.onEvent(context,REQUEST_TIMEOUT_ERROR_EVENT_ID,req); // umeng
            if (SYSVERSION > 8) {
                AVAnalytics.onEvent(context, REQUEST_TIMEOUT_ERROR_EVENT_ID, req);
            }
        }else{
            MobclickAgent.onEvent(context,REQUEST_NEWORK_ERROR_EVENT_ID,req); // umeng
            if (SYSVERSION > 8) {
                AVAnalytics.onEvent(context, REQUEST_NEWORK_ERROR_EVENT_ID, req);
            }
        }
    }

    public static void onHTTPEventOtherError( Context context, String req){
        if(NetWorkUtil.isNetworkAvailable(context)){
            MobclickAgent.onEvent(context,REQUEST_OTHER_ERROR_EVENT_ID,req); // umeng
            if (SYSVERSION > 8) {
                AVAnalytics.onEvent(context, REQUEST_OTHER_ERROR_EVENT_ID, req);
            }
        }else{
            MobclickAgent.onEvent(context,REQUEST_NEWORK_ERROR_EVENT_ID,req); // umeng
            if (SYSVERSION > 8) {
                AVAnalytics.onEvent(context, REQUEST_NEWORK_ERROR_EVENT_ID, req);
            }
        }
    }
}
