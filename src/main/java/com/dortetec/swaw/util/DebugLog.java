/*
 * Writes debug, info and error messages to logcat under one fixed tag.
 */
package com.dortetec.swaw.util;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "swaw";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
