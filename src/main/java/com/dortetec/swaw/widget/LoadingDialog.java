/*
 * Progress dialog set to indeterminate mode, a spinner with no progress value.
 */
package com.dortetec.swaw.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
