// Stand-in for the AVOS Cloud push SDK, which can't be had. Subscribing and unsubscribing keep
// the set of channels in the SDK's SharedPreferences; no push server is reached, so no push ever
// arrives from it. A push to the app is the broadcast OpenMailboxReceiver listens for, with the
// JSON payload in the extra "com.avos.avoscloud.Data".
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class PushService {

    private static final String KEY_CHANNELS = "channels";

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        AVOSCloud.remember(context);
        Set<String> channels = channels();
        channels.add(channel);
        AVOSCloud.prefs().edit().putStringSet(KEY_CHANNELS, channels)
                .putString("channel." + channel, cls == null ? null : cls.getName()).commit();
        Log.d("PushService", "subscribed " + channel + " -> " + channels);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        AVOSCloud.remember(context);
        Set<String> channels = channels();
        channels.remove(channel);
        AVOSCloud.prefs().edit().putStringSet(KEY_CHANNELS, channels).remove("channel." + channel).commit();
        Log.d("PushService", "unsubscribed " + channel + " -> " + channels);
    }

    /** A copy of the subscribed channels. */
    static Set<String> channels() {
        return new HashSet<String>(AVOSCloud.prefs().getStringSet(KEY_CHANNELS, new HashSet<String>()));
    }
}
