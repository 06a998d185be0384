// Stand-in for the QQ (Tencent Connect) SDK, which can't be had. login() answers as a user who
// consents: later, on the main thread, the listener's onComplete gets a JSONObject with a fresh
// openid and access_token (random UUIDs). The session stays valid until logout().
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {

    private static final long EXPIRES_IN = 90L * 24 * 3600; // seconds
    private static final Map<String, Tencent> sInstances = new HashMap<String, Tencent>();
    private static Context sApp;

    private String mAccessToken;
    private long mExpiresAt;

    /** One instance per app id (and application), so the session outlives the caller's reference. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app != sApp) { // a new application (a new test) starts without sessions
            sApp = app;
            sInstances.clear();
        }
        Tencent t = sInstances.get(appId);
        if (t == null) {
            t = new Tencent();
            sInstances.put(appId, t);
        }
        return t;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
    }

    /**
     * Shows no login screen and always returns 0; the QQ SDK opens QQ or a web login.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                    response.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    response.put("expires_in", String.valueOf(EXPIRES_IN));
                    mAccessToken = response.getString("access_token");
                    mExpiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
                } catch (JSONException e) {
                    if (listener != null) listener.onError(new UiError(-1, e.getMessage(), e.toString()));
                    return;
                }
                if (listener != null) listener.onComplete(response);
            }
        });
        return 0;
    }

    public void logout(Context context) {
        mAccessToken = null;
        mExpiresAt = 0;
    }
}
