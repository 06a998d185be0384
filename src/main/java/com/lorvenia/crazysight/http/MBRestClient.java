/*
 * Keeps one shared AsyncHttpClient with a 15 second timeout and sends GET and POST requests whose
 * replies go to JSON handlers. The client and the URLs are static but are assigned only in the
 * private constructor, so getInstance must run before any static method, or those methods meet a
 * null client. get and post start the request first and then log the full URL and params.
 */
package com.lorvenia.crazysight.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ProfileConstant;

/**
 * http访问对象
 */
public class MBRestClient {

    private static final boolean DEBUG = false;
    private static AsyncHttpClient client;
    private static MBRestClient instance = null;
    /**
     * Public and not final, so a change after getInstance redirects every later get and post.
     */
    public static String BASE_URL;
    public static String IP1;
    public static String IP2;

    public static final int TYPE_GENERAL = 0;     // 普通请求
    public static final int TYPE_FORUM = 1;

    private MBRestClient() {
        // A run or a test points the app at another backend with -Dcrazysight.base_url=...
        BASE_URL = System.getProperty("crazysight.base_url", "http://api.travel.example");
        IP1 = "http://203.0.113.10";
        IP2 = "http://203.0.113.10";
        client = new AsyncHttpClient();
        client.setTimeout(15000);
    }

    /**
     * Synchronized so that two threads calling first cannot build two clients and overwrite the
     * static fields twice.
     */
    public synchronized static MBRestClient getInstance() {
        if (instance == null) {
            instance = new MBRestClient();
        }
        return instance;
    }

    /**
     * 设置http的cookie
     *
     * @param profile
     */
    public static void changeCookieHeader(ProfileConstant profile) {
        // The cookie joins the profile's session id and an OS marker; for example, session id abc
        // gives sessionid=abc;client-os=android. It goes on the shared client, so it applies to
        // every later request.
        StringBuffer cookies = new StringBuffer();
        cookies.append(String.format("sessionid=%s", profile.getSessionid()));
        cookies.append(";client-os=android");

        client.addHeader("Cookie", cookies.toString());
        client.setUserAgent(String.format("", ""));
    }


    /**
     * 取消该activity的所有请求
     *
     * @param context
     */
    public static void cancelAllRequest(Context context) {
        // Cancels the requests started with this Context, and the true argument lets running ones
        // be interrupted.
        client.cancelRequests(context, true);
    }

    /**
     * 发起get请求
     *
     * @param relativeUrl
     * @param params
     * @param responseHandler
     * @param type            TYPE_GENERAL(0),普通请求; TYPE_FORUM(1), 论坛请求
     */
    public static void get(String relativeUrl, RequestParams params,
                           JsonHttpResponseHandler responseHandler, int type) {
        // The URL is built once for the request and again for the log, which prints only after the
        // request has started.
        client.get(getAbsoluteUrl(relativeUrl, type), params, responseHandler);
        if (params != null) {
            MB.print("url", "absoluteUrl: " + getAbsoluteUrl(relativeUrl, type) + "; params: " + params.toString());
        } else {
            MB.print("url", "absoluteUrl: " + getAbsoluteUrl(relativeUrl, type));
        }
    }

    /**
     * 发起post请求
     *
     * @param relativeUrl
     * @param params
     * @param responseHandler
     * @param type            TYPE_GENERAL(0),普通请求; TYPE_FORUM(1), 论坛请求
     */
    public static void post(String relativeUrl, RequestParams params,
                            JsonHttpResponseHandler responseHandler, int type) {
        client.post(getAbsoluteUrl(relativeUrl, type), params, responseHandler);
        if (params != null) {
            MB.print("url", "absoluteUrl: " + getAbsoluteUrl(relativeUrl, type) + "; params: " + params.toString());
        } else {
            MB.print("url", "absoluteUrl: " + getAbsoluteUrl(relativeUrl, type));
        }
    }

    /**
     * Plain concatenation with no separator added. For example, /user/info becomes BASE_URL
     * followed by /user/info, and the result is the same for either type value.
     */
    private static String getAbsoluteUrl(String relativeUrl, int type) {
        return BASE_URL + relativeUrl;
    }

    // 测试ip1
    // 测试ip2
    public static void testIp1(JsonHttpResponseHandler responseHandler) {
        // Sends a parameterless GET to the stored IP1 address through the same client, so it
        // carries the same headers and timeout as API calls.
        client.get(IP1,
                null, responseHandler);
    }

    public static void testIp2(JsonHttpResponseHandler responseHandler) {
        client.get(IP2,
                null, responseHandler);
    }
}
