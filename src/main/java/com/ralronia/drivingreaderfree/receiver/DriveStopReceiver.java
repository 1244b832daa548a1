/*
 * Handles the stop request. When the enabled key in main_prefs is true it starts ActivityService.
 * It then always records a manual stop and clears every notification this app has posted.
 */
package com.ralronia.drivingreaderfree.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralronia.drivingreaderfree.service.ActivityService;

public class DriveStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);

        if (enabled) {
            Intent serviceIntent = new Intent(context, ActivityService.class);
            context.startService(serviceIntent);
        }

        // commit writes synchronously, so the flag is stored before this broadcast finishes.
        // updateDrivingState then skips readings until the user is on foot.
        ActivityService.setManualStop(context, true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
