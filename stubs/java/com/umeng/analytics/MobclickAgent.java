// Stand-in for the Umeng analytics SDK, which can't be had: takes the calls and logs them,
// sends nothing. Never throws; context, event id and label may all be null.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    /** begin time per "eventId/label", so onEventEnd can log the duration */
    private static final Map<String, Long> sBegun = new HashMap<String, Long>();

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " [" + label + "]");
    }

    public static void onEventBegin(Context context, String eventId, String label) {
        synchronized (sBegun) {
            if (sBegun.size() > 200) sBegun.clear(); // begins without an end must not pile up
            sBegun.put(eventId + "/" + label, SystemClock.elapsedRealtime());
        }
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        Long begin;
        synchronized (sBegun) {
            begin = sBegun.remove(eventId + "/" + label);
        }
        if (begin != null) {
            Log.d(TAG, "event " + eventId + " [" + label + "] " + (SystemClock.elapsedRealtime() - begin) + " ms");
        }
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + name(context));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + name(context));
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }
}
