/*
 * Static helpers that read the given Context's current resources: a tablet test on the smallest
 * screen width, and the display width in pixels.
 */
package com.prinemex.bdube;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** A screen whose smallest width is 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
