/*
 * Stand-in for the rating prompt SDK: a plain dialog that asks the user to rate the app.
 */
package com.freshdesk.mobihelp;

import android.app.AlertDialog;
import android.content.Context;

public class Mobihelp {

    public static void showAppRateDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("Rate", null)
                .setNegativeButton("Later", null)
                .show();
    }
}
