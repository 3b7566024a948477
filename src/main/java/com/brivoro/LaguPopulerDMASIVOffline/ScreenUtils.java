package com.brivoro.LaguPopulerDMASIVOffline;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen facts for layouts that adapt to large screens.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A screen adapts its layouts when its shortest side is at least 600dp, as on a tablet.
     */
    static boolean isAdaptive(Context context) {
        // The shortest side does not change on rotation, so the answer stays the same when the
        // screen turns.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width in pixels that layouts are designed for: the screen's shortest side, which is its
     * width when held upright.
     */
    static int getBaseWidth(Context context) {
        Resources resources = context.getResources();
        // Example: 360dp at density 3.0 gives 1080 pixels.
        return Math.round(resources.getConfiguration().smallestScreenWidthDp * resources.getDisplayMetrics().density);
    }
}
