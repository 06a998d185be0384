// Stand-in for the Tencent Weibo SDK, which can't be had (the service is shut down): its
// key-value store, one SharedPreferences file, and its app configuration.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.util.Properties;

public class Util {

    private static final String PREFS = "tencent_weibo";

    /** The stored value, or "" when there is none. */
    public static String getSharePersistent(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveSharePersistent(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** APP_KEY (numeric) and APP_KEY_SEC; there is no Tencent Weibo account, so placeholders. */
    public static Properties getConfig() {
        Properties p = new Properties();
        p.setProperty("APP_KEY", "0");
        p.setProperty("APP_KEY_SEC", "");
        return p;
    }
}
