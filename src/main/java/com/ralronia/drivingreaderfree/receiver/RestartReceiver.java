/*
 * Starts ActivityService on any broadcast it receives, such as a device restart, but only when the
 * enabled key in main_prefs is true; otherwise it does nothing.
 */
package com.ralronia.drivingreaderfree.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralronia.drivingreaderfree.logging.AppLog;
import com.ralronia.drivingreaderfree.service.ActivityService;

/**
 * Deals with device restart events
 */
public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.verbose("RestartReceiver triggered: " + intent);

        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);

        if (enabled) {
            Intent i = new Intent(context, ActivityService.class);
            // If the service was not running, its onCreate resets the stored driving state and
            // reconnects activity recognition.
            context.startService(i);
        }
    }
}
