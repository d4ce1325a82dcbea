/*
 * Stand-in for the dialog library com.afollestad.materialdialogs: no served version has the members the app calls.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE
}
