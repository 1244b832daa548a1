/*
 * Static logger that forwards each message to android.util.Log under one fixed tag, but only while
 * a shared static flag is on. The flag starts false, so nothing is written until setEnabled(true)
 * is called.
 */
package com.ralronia.drivingreaderfree.logging;

import android.util.Log;

/**
 * The app's logger: writes to android.util.Log while enabled (App turns it on from
 * config_logger_enabled).
 */
public class AppLog {

    private static final String TAG = "DrivingReader";

    /**
     * Shared by every caller in the process; a change applies to all later log calls.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        AppLog.enabled = enabled;
    }

    public static void verbose(String message) {
        if (enabled) {
            Log.v(TAG, message);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }
}
