// Stand-in for the crash reporter SDK: breadcrumbs and caught exceptions go to the log.
package com.crash.logging;

import android.content.Context;
import android.util.Log;

public class CrashLogger {

    private static final String TAG = "CrashLogger";

    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }
}
