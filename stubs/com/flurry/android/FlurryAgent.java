package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: each session and event goes, with its parameters, to
 * android.util.Log instead of the analytics service.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        // The apiKey is ignored, and nothing reaches Flurry.
        Log.i(TAG, "start session: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end session: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i(TAG, event + " " + parameters);
    }

    public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, event + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String event) {
        Log.i(TAG, "end " + event);
    }
}
