/*
 * Looks up ConnectivityManager, and when there is no active network or it is not connected, shows
 * a dialog whose OK button only dismisses it. Nothing is returned, so callers carry on either way.
 */
package com.pritelor.TpSmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Helpers shared by the screens.
 */
public class CallUtils {
    /** Shows an alert when there is no active network. */
    public static void checkAndDisplayNetworkConnectivityAlert(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            new AlertDialog.Builder(activity)
                    .setMessage("No network connection. Please check your internet connection")
                    .setNeutralButton("OK", null)
                    .show();
        }
    }
}
