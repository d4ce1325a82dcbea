/*
 * Reports whether an active network is connected, through HugApp's instance, so the Application
 * must exist first; no active network counts as unavailable.
 */
package com.dortetec.swaw.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortetec.swaw.activity.HugApp;

public class ConnectivityChecker {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) HugApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
