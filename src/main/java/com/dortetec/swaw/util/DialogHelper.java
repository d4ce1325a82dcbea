/*
 * Shows an alert with a single OK button that calls the given listener.
 */
package com.dortetec.swaw.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    public interface OnClickListener {
        void onClick();
    }

    public static void showAlert(Context context, String title, String message, final OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called without a null check, so listener must not be null.
                        listener.onClick();
                    }
                })
                .show();
    }
}
