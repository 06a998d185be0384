/*
 * Scales dp by the display density and rounds by adding 0.5 before truncating, so 11 dp at density
 * 1.5 gives 17 px.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
