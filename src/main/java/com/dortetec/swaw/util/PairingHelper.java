/*
 * Announces a paired watch with an in-process LocalBroadcastManager broadcast carrying a message
 * extra. Only receivers registered there for ACTION_WATCH_PAIRED get it, later on the main thread.
 */
package com.dortetec.swaw.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class PairingHelper {

    public static final String ACTION_WATCH_PAIRED = "com.dortetec.intent.action.WATCH_PAIRED";
    public static final String EXTRA_MESSAGE = "com.dortetec.extra.MESSAGE";

    public static void onWatchPaired(Context context, String message) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ACTION_WATCH_PAIRED).putExtra(EXTRA_MESSAGE, message));
    }
}
