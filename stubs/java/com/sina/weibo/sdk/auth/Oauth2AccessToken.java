// Stand-in for the Sina Weibo SDK, which can't be had: an OAuth 2 token read from the keys
// access_token and expires_in (seconds, a string) of an authorization Bundle.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String token;
    private long expiresTime; // millis, 0 = unknown

    /** Never null; without access_token the token is not a valid session. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (values != null) {
            t.token = values.getString("access_token");
            try {
                long seconds = Long.parseLong(values.getString("expires_in"));
                t.expiresTime = System.currentTimeMillis() + seconds * 1000;
            } catch (NumberFormatException e) {
                t.expiresTime = 0;
            }
        }
        return t;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
    }

    public String getToken() {
        return token;
    }
}
