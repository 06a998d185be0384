/*
 * Shows a push message as a full-width popup at the top of an activity, just below the status bar,
 * and dismisses it after 1100 ms. The static isOnResume flag, set by onResume and cleared by
 * onStop, gates both showing and the delayed dismissal, so the host activity has to forward these
 * lifecycle calls before anything appears. mPopupWindow holds only the most recent popup.
 */
package com.lorvenia.crazysight.message;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.R;
import com.lorvenia.crazysight.util.DeviceUtil;

/**
 * 推送信息通知显示
 * 
 *
 */
public class NotificationShow {

    public static PopupWindow mPopupWindow;
    public static boolean isOnResume = false;
    
    /**
     * 显示推送消息
     * @param context
     * @param atView
     * @param messageText
     */
    public static void showStoreNotification(final Activity context, View atView, String messageText) {
        // The message is dropped silently unless the activity is resumed and has window focus.
        if (context == null || atView == null || !isOnResume || !context.hasWindowFocus())
            return;

        View layout = LayoutInflater.from(context).inflate(R.layout.m_notification_view, null);
        TextView textView = (TextView) layout.findViewById(R.id.noti_message);
        textView.setText(messageText);

        mPopupWindow = new PopupWindow(layout, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setAnimationStyle(R.style.up_popwin_anim_style);

        if (context != null && atView != null && isOnResume && context.hasWindowFocus()) {
            mPopupWindow.showAtLocation(atView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DeviceUtil.getStatusBarHeight(context));

            // The Handler is bound to the calling thread's looper, so showing must happen on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity has lost focus or stopped by the time this runs, the popup
                    // stays open until the next onResume.
                    if (context != null && isOnResume && context.hasWindowFocus()) {
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                    }

                }
            }, 1100);
        }
    }
    
    public static void onResume() {
        isOnResume = true;
        // Closes a popup left open because the delayed dismissal was skipped while the activity
        // was away.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
    
    public static void onStop() {
        isOnResume = false;
    }
    
    public static void onDestroy() {
        // Only clears the static reference and does not dismiss a popup that is still showing.
        mPopupWindow = null;
    }
}
