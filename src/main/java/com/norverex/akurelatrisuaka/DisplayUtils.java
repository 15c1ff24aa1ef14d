/*
 * Reads display metrics and configuration from a Context's resources; both methods read them anew
 * on every call and keep no state.
 */
package com.norverex.akurelatrisuaka;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager uses to fit its columns to the width.
 */
public final class DisplayUtils {

    /**
     * Returns the width in pixels that a column count is meant for: the screen's shorter side,
     * that is its width in portrait.
     */
    public static int getTargetWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 screen gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns whether the column count is to follow the screen, which it does in landscape.
     */
    public static boolean isCountBasedOnOrientation(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
