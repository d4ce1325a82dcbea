/*
 * Base Activity with one helper that sets the action bar's title and up button, and does nothing
 * when the activity has no action bar.
 */
package com.dortetec.swaw.activity;

import android.app.ActionBar;
import android.app.Activity;

public class BaseActivity extends Activity {

    protected void setupActionBar(String title, boolean showHomeAsUp) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
