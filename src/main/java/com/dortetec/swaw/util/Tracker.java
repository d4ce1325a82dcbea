/*
 * Logs each event at info level under tag Tracker as the event, a space, then the labels joined by
 * commas; the context is never read.
 */
package com.dortetec.swaw.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Logs each tracked event and its labels.
 */
public class Tracker {

    private static final Tracker instance = new Tracker();

    public static Tracker getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String event, String... labels) {
        Log.i("Tracker", event + " " + TextUtils.join(",", labels));
    }
}
