// Stand-in for the range-seek-bar library's PixelUtil: dp/px conversion with the screen density.
package com.yahoo.mobile.client.android.util;

import android.content.Context;

public class PixelUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
