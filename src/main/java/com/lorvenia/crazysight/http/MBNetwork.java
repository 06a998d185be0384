package com.lorvenia.crazysight.http;

import android.content.Context;

import com.lorvenia.crazysight.util.NetWorkUtil;

/**
 * Checks the connection at start-up and tells the user when there is none.
 */
public class MBNetwork {

    /**
     * Returns whether the network is up; the message shows only when it is not.
     */
    public static boolean checkNetwork(Context context) {
        boolean available = NetWorkUtil.isNetworkAvailable(context);
        if (!available) {
            NetWorkUtil.showNoNetworkInfo(context);
        }
        return available;
    }
}
