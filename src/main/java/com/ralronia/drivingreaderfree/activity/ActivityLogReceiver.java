/*
 * Turns an activity-recognition broadcast into a text report and shows it in the owning screen's
 * activityText view. It reads an ActivityRecognitionResult from the "extra_activity" extra, puts
 * the most probable activity first, then lists every probable activity on its own line.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

// Listen for when the activity result arrives and update the UI
class ActivityLogReceiver extends BroadcastReceiver {

    final ActivityLogActivity activity;

    ActivityLogReceiver(ActivityLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Extract the result
        ActivityRecognitionResult result = intent.getParcelableExtra("extra_activity");

        // Build a printable version of the result
        StringBuilder builder = new StringBuilder();
        // Each entry is written with DetectedActivity.toString, so the wording of the report comes
        // from the library and not from this code.
        builder.append("Top Activity:\n")
                .append(result.getMostProbableActivity().toString())
                .append("\n");
        builder.append("------------------------------------------------------------\n")
                .append("\n");
        builder.append("All Activities\n");
        for (DetectedActivity detectedActivity : result.getProbableActivities()) {
            builder.append(detectedActivity.toString())
                    .append("\n");
        }

        // Display the output
        activity.activityText.setText(builder.toString());
    }
}
