/*
 * Turns Back presses into a two-step exit: the first press records its time and shows a toast, and
 * another Back less than INTERVAL later finishes the held activity.
 */
package com.lorvenia.crazysight.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Leaves the activity on a second Back within two seconds of the first.
 */
public class DClickExit {

    private static final long INTERVAL = 2000;

    private Activity mActivity;

    private long mLastBack = 0;

    public DClickExit(Activity activity) {
        mActivity = activity;
    }

    public void doubleClickExit(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return;
        }
        long now = System.currentTimeMillis();
        // Because mLastBack starts at 0, the first press always takes the else branch. A Back at
        // 10000 ms followed by one at 11500 ms gives 1500 < 2000 and finishes.
        if (now - mLastBack < INTERVAL) {
            mActivity.finish();
        } else {
            mLastBack = now;
            Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        }
    }
}
