package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' activity recognition: it keeps each requested PendingIntent
 * with its interval; deliver() is the phone's side, sending a result through each of them.
 */
public class ActivityRecognitionApi {

    private final Map<PendingIntent, Long> requests = new LinkedHashMap<PendingIntent, Long>();

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                       PendingIntent callbackIntent) {
        // The client is ignored and need not be connected, unlike Play services, which throw.
        requests.put(callbackIntent, detectionIntervalMillis);
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }

    /** The requested PendingIntents, with their intervals in milliseconds. */
    public Map<PendingIntent, Long> getRequests() {
        return requests;
    }

    /** The phone's side: sends the result through each requested PendingIntent. */
    public void deliver(Context context, ActivityRecognitionResult result)
            throws PendingIntent.CanceledException {
        for (PendingIntent pendingIntent : requests.keySet()) {
            Intent fillIn = new Intent().putExtra(ActivityRecognitionResult.EXTRA, result);
            pendingIntent.send(context, 0, fillIn);
        }
    }
}
