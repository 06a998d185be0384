// Stand-in for the AVOS Cloud push SDK, which can't be had. The installation id is made once
// (a random UUID) and kept in the SDK's SharedPreferences; saving sends nothing anywhere.
package com.avos.avoscloud;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AVInstallation {

    private static final String KEY_ID = "installationId";
    private static AVInstallation sCurrent;

    public static synchronized AVInstallation getCurrentInstallation() {
        if (sCurrent == null) sCurrent = new AVInstallation();
        return sCurrent;
    }

    public String getInstallationId() {
        synchronized (AVInstallation.class) {
            SharedPreferences prefs = AVOSCloud.prefs();
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }

    public void saveInBackground() {
        Log.d("AVInstallation", "save " + getInstallationId() + " channels " + PushService.channels()
                + ": no push server, kept on the device");
    }
}
