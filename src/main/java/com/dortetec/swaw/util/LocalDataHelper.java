/*
 * Deletes each database the context lists, one by one; with none listed nothing happens.
 */
package com.dortetec.swaw.util;

import android.content.Context;

/**
 * The app's local data lives in its databases.
 */
public class LocalDataHelper {

    public static void reset(Context context) {
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }
}
