/*
 * Static display helpers: dp to pixels against the screen density, milliseconds to whole seconds,
 * and reports of logos that could not be shown. Every report method funnels into logMissingImage,
 * which writes a warning through Logger and passes the same message to CrashLogger. The list
 * variants name the item at the given position.
 */
package com.garvonor.app.common;

import android.content.Context;

import com.crash.logging.CrashLogger;
import com.garvonor.data.model.LeagueTeamItem;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Unit conversions and reports of logos that could not be shown.
 */
public class DisplayUtils {

    private static final String TAG = DisplayUtils.class.getName();

    /**
     * Rounds to the nearest pixel, e.g. 10 dp on a density of 1.5 gives 15.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the truncating cast rounds half up for positive values; 3 dp at
        // density 1.5 is 4.5, and adding 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int toPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static long toSeconds(long millis) {
        // Truncates toward zero, so 1999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    public static void logMissingImage(String name) {
        String msg = "Missing logo: " + name;
        Logger.warn(TAG, msg);
        CrashLogger.log(msg);
    }

    public static void reportMissingLogo(String name) {
        logMissingImage(name);
    }

    public static void reportMissingLogo(int position, List<LeagueTeamItem> items) {
        // position must lie within items or get throws IndexOutOfBoundsException; a null item is
        // reported with the name null.
        LeagueTeamItem item = items.get(position);
        logMissingImage("position " + position + " " + (item != null ? item.getName() : null));
    }

    public static void reportMissingItem(int position, List<LeagueTeamItem> items) {
        reportMissingLogo(position, items);
    }
}
