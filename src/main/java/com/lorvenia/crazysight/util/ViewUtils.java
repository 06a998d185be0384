/*
 * Static helpers for activities and views: the screen width in pixels, paired slide animations for
 * opening and returning, a short toast for request errors, and four status switches. Each status
 * switch shows one of four placeholder views inside a container and hides the other three.
 */
package com.lorvenia.crazysight.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.lorvenia.crazysight.R;

public class ViewUtils {

    public static final boolean DEBUG_VERBOSE = true
                    ;

    public static int getScreenWidth(Activity act){
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm from the window's default display; widthPixels is the current width of that
        // display in pixels.
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static void setEnterTransition(Activity act){
        // Like any overridePendingTransition call, this takes effect only when it is made right
        // after startActivity or finish. setReturnTransition plays the mirror-image slides.
        act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void setReturnTransition(Activity act){
        act.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    
    public static void showRequestError(Context context, String errorMsg) {
        // A NullPointerException raised while building or showing the toast is caught, and the
        // message is then dropped with no report.
        try {
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {

        }
    }


    /**
     * Each status method needs v to contain all four status ids. The four methods differ only in
     * which id they make VISIBLE, so after any call exactly one placeholder is shown.
     */
    public static void statusLoading(View v) {
        v.findViewById(R.id.status_loading).setVisibility(View.VISIBLE);
        v.findViewById(R.id.status_empty).setVisibility(View.GONE);
        v.findViewById(R.id.status_network_error).setVisibility(View.GONE);
        v.findViewById(R.id.status_exception).setVisibility(View.GONE);
    }
    
    
    public static void statusEmpty(View v) {
        v.findViewById(R.id.status_loading).setVisibility(View.GONE);
        v.findViewById(R.id.status_empty).setVisibility(View.VISIBLE);
        v.findViewById(R.id.status_network_error).setVisibility(View.GONE);
        v.findViewById(R.id.status_exception).setVisibility(View.GONE);
    }
    
    public static void statusNetworkError(View v) {
        v.findViewById(R.id.status_loading).setVisibility(View.GONE);
        v.findViewById(R.id.status_empty).setVisibility(View.GONE);
        v.findViewById(R.id.status_network_error).setVisibility(View.VISIBLE);
        v.findViewById(R.id.status_exception).setVisibility(View.GONE);
    }
    
    public static void statusException(View v) {
        v.findViewById(R.id.status_loading).setVisibility(View.GONE);
        v.findViewById(R.id.status_empty).setVisibility(View.GONE);
        v.findViewById(R.id.status_network_error).setVisibility(View.GONE);
        v.findViewById(R.id.status_exception).setVisibility(View.VISIBLE);
    }

}
