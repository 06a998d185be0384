/*
 * Answers connectivity questions through ConnectivityManager and shows a short toast when there is
 * no network. Every method is static and reads fresh state on each call.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 判断网络
 * 
 */

public class NetWorkUtil {

    /**
     * 判断网络是否已连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or a null network list gives false.
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                // Any network in the CONNECTED state counts, not only the active one.
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * 获取网络连接名称 ,如当前无连接,则为"unknown"
     */
    public static String getNetworkName(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, info is null, so the name is "unknown".
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null ? info.getTypeName() : "unknown";
    }

    /**
     * 获得当前联网方式的类型值 ,如当前无连接,则为-1
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Returns a ConnectivityManager TYPE_ value such as TYPE_WIFI, or -1 when there is no
        // active network.
        return info != null ? info.getType() : -1;
    }

    /**
     * 显示无网络信息
     */
    public static void showNoNetworkInfo(Context context) {
        Toast.makeText(context, "网络链接不可用..请保持联网状态..", Toast.LENGTH_SHORT)
                .show();
    }
}
