/*
 * Launches MainActivity once the device has booted, gated by the user's autostart preference.
 */
package com.pritelor.TpSmart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * BroadcastReceiver which listen on boot completed event and start the App.
 */
public class StartAppAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read before the action check; it defaults to false, so nothing starts until the user has
        // turned autostart on.
        boolean boot_on = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_autostart", false);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if(boot_on){
                Intent myIntent = new Intent(context, MainActivity.class);
                // A receiver's context is not an activity, so startActivity needs the new-task
                // flag when called from here.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        }
    }

}
