// Stand-in for the AVOS Cloud analytics SDK, which can't be had: takes the calls and logs them,
// sends nothing.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVAnalytics {

    private static final String TAG = "AVAnalytics";

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " [" + label + "]");
    }

    public static void onResume(Context context) {
        AVOSCloud.remember(context);
        Log.d(TAG, "resume " + (context == null ? null : context.getClass().getSimpleName()));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + (context == null ? null : context.getClass().getSimpleName()));
    }

    public static void onFragmentStart(String name) {
        Log.d(TAG, "fragment start " + name);
    }

    public static void onFragmentEnd(String name) {
        Log.d(TAG, "fragment end " + name);
    }
}
