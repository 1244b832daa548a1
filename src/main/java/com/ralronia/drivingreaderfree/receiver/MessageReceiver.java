/*
 * Reacts to incoming SMS broadcasts by reading the enabled, driving, cooldown and manual-stop keys
 * from main_prefs. When enabled, it keeps ActivityService started. If the user is also driving or
 * in cooldown without a manual stop, it forwards the SMS extras to ReaderActivity. When disabled,
 * it stops the service instead.
 */
package com.ralronia.drivingreaderfree.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;

import com.ralronia.drivingreaderfree.logging.AppLog;
import com.ralronia.drivingreaderfree.activity.ReaderActivity;
import com.ralronia.drivingreaderfree.service.ActivityService;

/**
 * General workflow:
 * <p/>
 * SMS received
 * if ActivityService driving preference is active or in grace period
 * and no manual stop is engaged, display the reader activity
 * <p/>
 * (see UserActivityReceiver for other behaviors)
 *
 */
public class MessageReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive and read only later within that same call.
     */
    private Context savedContext;

    public MessageReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info("Received SMS: " + intent);

        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);

        savedContext = context;

        boolean isDriving = prefs.getBoolean("driving", false);
        boolean isDrivingCooldown = prefs.getBoolean("cooldown", false);
        boolean enabled = prefs.getBoolean("enabled", false);
        boolean isDrivingManualStop = prefs.getBoolean("driving_manual_stop", false);

        if (enabled) {
            AppLog.info("Message received starting service");
            Intent serviceIntent = new Intent(context, ActivityService.class);
            context.startService(serviceIntent);

            // Cooldown counts as driving, so messages that arrive in the grace period after
            // driving ends still open the reader.
            boolean inDrivingMode = isDriving || isDrivingCooldown;

            if (inDrivingMode && enabled && !isDrivingManualStop) {
                final String action = intent.getAction();

                if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                    AppLog.info("Message received, setup is good check data");
                    Bundle data = intent.getExtras();
                    // The SMS extras carry the message data; without them nothing is launched.
                    if (data != null) {
                        AppLog.info("Message received data is good, start reader activity");
                        Intent i = new Intent(savedContext, ReaderActivity.class);
                        // NEW_TASK is required when starting an activity from a receiver context.
                        // CLEAR_TOP with SINGLE_TOP reuses a ReaderActivity already at the top of
                        // its task, handing it the new intent instead of stacking another copy.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The whole SMS extras bundle is passed on unchanged under this key for
                        // the reader to parse.
                        i.putExtra("com.ralronia.drivingreaderfree.extra.BUNDLE", intent.getExtras());
                        savedContext.startActivity(i);
                    }
                }
            }
        } else {
            AppLog.info("Message received service disabled, shutdown");
            // A message received after the app was disabled shuts down any service still running.
            Intent i = new Intent(savedContext, ActivityService.class);
            savedContext.stopService(i);
        }
    }
}
