/*
 * Static screen queries on a Context's resources: whether the current configuration is landscape,
 * and the display's shorter side in pixels.
 */
package com.bramero.blackpink_all_songs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's shorter side in pixels: the width one portrait set of columns is comfortable
     * at.
     */
    public static int getComfortableWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum makes the result independent of rotation: 1080x1920 in portrait and
        // 1920x1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
