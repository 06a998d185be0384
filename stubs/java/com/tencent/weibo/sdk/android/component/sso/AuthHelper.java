// Stand-in for the Tencent Weibo SDK, which can't be had. Single sign-on needs the Tencent Weibo
// app, which no device has any more, so auth() answers onWeiBoNotInstalled() straight away; the
// caller then starts the Authorize activity, which plays the consenting user.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {

    private static OnAuthListener sListener;

    public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
        sListener = listener;
    }

    public static boolean auth(Context context, String name) {
        OnAuthListener listener = sListener;
        if (listener != null) listener.onWeiBoNotInstalled();
        return false;
    }
}
