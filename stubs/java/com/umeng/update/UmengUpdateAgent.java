// Stand-in for the Umeng update SDK, which can't be had. There is no update service, so every
// check answers "no update" (UpdateStatus.No) to the listener, later, on the main thread
// (MainActivity registers its listener only after calling update()). Nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";
    private static UmengUpdateListener sListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        Log.d(TAG, "update only on wifi: " + onlyWifi);
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        Log.d(TAG, "auto popup: " + autoPopup);
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    /** Automatic check. */
    public static void update(Context context) {
        answerNoUpdate();
    }

    /** Check asked for by the user. */
    public static void forceUpdate(Context context) {
        answerNoUpdate();
    }

    /**
     * Shows nothing, unlike the Umeng SDK, which opens its update dialog for the given response.
     */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
        Log.d(TAG, "showUpdateDialog " + (response == null ? null : response.version) + ": no update service, ignored");
    }

    private static void answerNoUpdate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // read when delivered, so a listener set right after update() gets the answer
                UmengUpdateListener listener = sListener;
                if (listener != null) listener.onUpdateReturned(UpdateStatus.No, null);
            }
        });
    }
}
