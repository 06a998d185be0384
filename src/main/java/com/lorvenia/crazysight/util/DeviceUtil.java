/*
 * Answers device questions from a Context: screen size class, telephony support, whether a package
 * is installed, and the status bar height. Every method is static and reads the state again on
 * each call.
 */
package com.lorvenia.crazysight.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.telephony.TelephonyManager;

/**
 * What the device is and can do.
 */
public class DeviceUtil {

    /**
     * A pad is a large or extra-large screen.
     */
    public static boolean isPad(Context context) {
        // Masking keeps only the size bits. The size constants rise from small to xlarge, so >=
        // LARGE accepts both large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The dial intent is sent only when the device can place calls.
     */
    public static boolean canCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as unable to call.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean existsPackage(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details, because only whether the lookup succeeds
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getStatusBarHeight(Context context) {
        if (context instanceof Activity) {
            Rect frame = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // A visible-frame top of 0 falls through to the system dimension resource below.
            if (frame.top > 0) {
                return frame.top;
            }
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, and the height is then
        // reported as 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
