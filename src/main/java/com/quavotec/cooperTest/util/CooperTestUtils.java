/*
 * Formats elapsed milliseconds for display, either as a compact minutes:seconds clock or as
 * localized minute and second words.
 */
package com.quavotec.cooperTest.util;

import android.content.Context;

import com.quavotec.cooperTestLite.R;

public class CooperTestUtils {
    private CooperTestUtils() {
    }

    /**
     * Truncates to whole seconds, so 125500 ms gives 125 s and prints "2:05".
     */
    public static String formatRunningTime(long milliseconds) {
        final long totalSeconds = milliseconds / 1000L;
        return String.format("%d:%02d", totalSeconds / 60L, totalSeconds % 60L);
    }

    public static String formatRunningTimeWithUnits(Context context, long milliseconds) {
        final float seconds = milliseconds * 1.0f / 1000.0f;
        // The seconds word always uses the plural form for quantity 127, whatever the real value.
        String s = context.getResources().getQuantityString(R.plurals.seconds, 127);
        if (seconds < 60) {
            return String.format("%.1f %s", seconds, s);
        }

        // For 75300 ms this gives 75.3 s, u = 1 and "1 <minutes> 15.3 <seconds>".
        final int u = (int) (seconds / 60.0f);
        final String m = context.getResources().getQuantityString(R.plurals.minutes, u);
        return String.format("%.0f %s %.1f %s", Math.floor(seconds / 60.0f), m, seconds % 60.0f, s);
    }
}
