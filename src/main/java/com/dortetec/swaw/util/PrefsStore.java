/*
 * Saves a WatchInfo's four strings under fixed keys in the private watch_info preferences, and can
 * clear that file.
 */
package com.dortetec.swaw.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortetec.swaw.model.WatchInfo;

public class PrefsStore {

    public static final String WATCH_PREFS = "watch_info";

    public static void saveWatchInfo(Context context, WatchInfo info, boolean commit) {
        SharedPreferences.Editor editor = context.getSharedPreferences(WATCH_PREFS, Context.MODE_PRIVATE).edit()
                .putString("classic_address", info.classicAddress)
                .putString("ble_address", info.bleAddress)
                .putString("firmware_version", info.firmwareVersion)
                .putString("name", info.name);
        // commit writes synchronously and returns only when done; apply updates memory at once and
        // writes to disk in the background.
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void clearWatchInfo(Context context) {
        // clear removes every key in watch_info, including ones not written by saveWatchInfo.
        context.getSharedPreferences(WATCH_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
