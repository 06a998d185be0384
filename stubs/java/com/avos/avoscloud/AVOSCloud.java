// Stand-in for the AVOS Cloud (LeanCloud) SDK, which can't be had. Nothing is sent anywhere:
// this only finds the application context that AVInstallation and PushService keep their state
// with: the running application, or else the last context handed to initialize() or another
// SDK call.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AVOSCloud {

    private static Context sContext;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Log.d("AVOSCloud", "initialize " + applicationId);
        remember(context);
    }

    static void remember(Context context) {
        if (context != null) sContext = context.getApplicationContext();
    }

    /** The SDK's own store: installation id and subscribed channels. */
    static SharedPreferences prefs() {
        Context context = sContext;
        try { // android.app.ActivityThread.currentApplication(): works before any SDK call
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) context = app;
        } catch (Exception e) {
            // keep the remembered one
        }
        if (context == null) throw new IllegalStateException("call AVOSCloud.initialize(context, appId, key) first");
        return context.getSharedPreferences("avoscloud", Context.MODE_PRIVATE);
    }
}
