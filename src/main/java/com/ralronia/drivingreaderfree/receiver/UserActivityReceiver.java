/*
 * Interprets each activity recognition broadcast while the app is enabled, and stops
 * ActivityService when it is not. A result counts as driving only when three things hold:
 * in-vehicle confidence is at least 75, it meets the sensitivity threshold from ActivityService,
 * and three strong readings fall within three minutes. It then calls updateDrivingState with true.
 * Confidence under 75 reports not driving, while a strong but unconfirmed reading leaves the
 * stored state unchanged. Timestamps of strong readings sit in a static queue that ActivityService
 * clears when it is created.
 */
package com.ralronia.drivingreaderfree.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.logging.AppLog;
import com.ralronia.drivingreaderfree.service.ActivityService;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class UserActivityReceiver extends BroadcastReceiver {

    /**
     * Oldest-first timestamps of readings with in-vehicle confidence of 75 or more. It is static
     * so it survives between onReceive calls in the same process, and it is lost when the process
     * ends.
     */
    private static ArrayDeque<Long> recentDrivingEvents = new ArrayDeque<Long>();

    private int getThreshold(Context context) {
        return ActivityService.getSensitivityThreshold(context);
    }

    public static void clearRecentEvents() {
        recentDrivingEvents.clear();
    }


    private void handleActivity(Context targetContext, Intent intent) {

        AppLog.verbose("handleActivity: new activity event");
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        for (DetectedActivity activity : result.getProbableActivities()) {
            AppLog.info(activity.toString());
        }

        final boolean isDebug = Boolean.parseBoolean(targetContext.getString(R.string.config_debug));

        // in debug builds, broadcast the result to local listeners
        if (isDebug) {
            Intent localIntent = new Intent("com.ralronia.drivingreaderfree.receiver.UserActivityReceiver.ACTION");
            // The whole result travels as the extra_activity extra for in-app listeners registered
            // with LocalBroadcastManager.
            localIntent.putExtra("extra_activity", result);
            LocalBroadcastManager.getInstance(targetContext).sendBroadcast(localIntent);
        }

        Map<String, String> metadata = new HashMap<String, String>();

        int drivingConf = result.getActivityConfidence(DetectedActivity.IN_VEHICLE);
        metadata.put("driving confidence", drivingConf + "");

        //start with a basic raw pass
        if (drivingConf >= 75) {

            boolean drivingEnough = false;

            //record the timestamp of this driving event
            long currentTime = System.currentTimeMillis();
            // Only strong readings are queued; weaker ones neither add nor remove entries.
            recentDrivingEvents.offer(currentTime);
            int last3minutes = 180000; // milliseconds in three minutes

            // Example: strong readings at 0 s, 60 s and 120 s make the size 3. The 0 s entry is
            // polled, and 120000 is under 180000, so this event passes, leaving 60 s and 120 s
            // queued for the next one. A stale oldest entry is still removed, so the next strong
            // reading is judged against a newer one.
            if (recentDrivingEvents.size() >= 3) {
                AppLog.verbose("We have enough driving events to evaluate for active window");
                //evaluate the oldest driving event to determine if window is good
                long oldestEventTime = recentDrivingEvents.poll();
                //was the time between the oldest driving event and now below the threshhold?
                if ((System.currentTimeMillis() - oldestEventTime) < last3minutes) {
                    AppLog.verbose("Window looks good, we have received enough driving events in recent time to pass this through");
                    drivingEnough = true;
                } else {
                    AppLog.verbose("Oldest driving event is too stale, waiting to see if we get more before activating");
                }
            } else if (recentDrivingEvents.size() < 2) {
                AppLog.verbose("We don't have enough driving events to consider activating yet");
            }

            AppLog.debug(" activity: driving");

            // With the default sensitivity of 2 the threshold is 70, so the 75 check above is the
            // one that limits; sensitivity 0 or 1 raises it to 90 or 80. When this check fails
            // nothing is sent, so the stored driving state stays as it was.
            if (drivingConf >= getThreshold(targetContext) && drivingEnough) {
                ActivityService.updateDrivingState(targetContext, true, result);
            } else {
                AppLog.debug("driving confidence of " + drivingConf + " too low to use");
            }
        } else {
            AppLog.debug(" activity: insufficient raw driving confidence");
            // Only this branch reports not driving. That report lets updateDrivingState start or
            // end the cooldown and handle the on-foot cases.
            ActivityService.updateDrivingState(targetContext, false, result);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);

        if (enabled) {
            Intent serviceIntent = new Intent(context, ActivityService.class);
            // Starting the service on every event brings it back if it was stopped; when it is
            // already running, this only reaches onStartCommand.
            context.startService(serviceIntent);

            handleActivity(context, intent);
        } else {
            Intent serviceIntent = new Intent(context, ActivityService.class);
            context.stopService(serviceIntent);
        }
    }
}
