/*
 * Stand-in for the dialog library com.afollestad.materialdialogs: no served version has the members the app calls
 * (Builder.a/b/c, SingleButtonCallback). A small dialog on Android's own AlertDialog, with those members only.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final AlertDialog.Builder builder;
        private int positiveText;
        private SingleButtonCallback positiveCallback;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context).setCancelable(false);
        }

        /** The title. */
        public Builder a(int title) {
            builder.setTitle(title);
            return this;
        }

        /** The content. */
        public Builder b(CharSequence content) {
            builder.setMessage(content);
            return this;
        }

        /** The positive button's text. */
        public Builder c(int text) {
            positiveText = text;
            return this;
        }

        /** The positive button's click. */
        public Builder a(SingleButtonCallback callback) {
            positiveCallback = callback;
            return this;
        }

        /** Builds the dialog and shows it. */
        public MaterialDialog c() {
            final MaterialDialog dialog = new MaterialDialog();
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (positiveCallback != null) {
                        positiveCallback.onClick(dialog, DialogAction.POSITIVE);
                    }
                }
            });
            builder.show();
            return dialog;
        }
    }
}
