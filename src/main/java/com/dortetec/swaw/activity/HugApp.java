/*
 * Sets up the wearable library and then WatchConnectionManager when the process starts, and keeps
 * itself in a static field for the toast and debug helpers.
 */
package com.dortetec.swaw.activity;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.dortetec.swaw.WatchConnectionManager;
import com.mediatek.wearable.WearableManager;

public class HugApp extends Application {

    private static HugApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must precede WatchConnectionManager.init, which registers its listener with this
        // manager.
        WearableManager.getInstance().init(this);
        WatchConnectionManager.getInstance().init(this);
    }

    public static HugApp getInstance() {
        return instance;
    }

    /**
     * The static helpers read instance, so they work only after onCreate has run.
     */
    public static void showToast(String text) {
        Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        showToast(instance.getString(resId));
    }

    public static boolean isDebug() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
