package com.garvonor.app.common;

import android.util.Log;

/**
 * Static logging over android.util.Log. A null message is logged as "null".
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * Logs msg as an error when the condition does not hold; it never throws.
     */
    public static void check(boolean condition, String msg) {
        if (!condition) {
            error("Check", msg);
        }
    }

    public static void assertTrue(boolean condition) {
        check(condition, "Assertion failed");
    }
}
