/*
 * Closes the reader screen after a delay if it has not come back to the foreground, and logs a
 * Reader_Autofinish event when it does so.
 */
package com.ralronia.drivingreaderfree.activity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

// Finish the reader unless it has been resumed
class AutofinishRunnable implements Runnable {

    final HashMap<String, String> params;
    final ReaderActivity activity;

    AutofinishRunnable(ReaderActivity activity, HashMap<String, String> params) {
        this.params = params;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The resumed flag is read when the runnable fires, not when it is scheduled, and a
        // resumed reader is left open with nothing logged.
        if (!this.activity.resumed) {
            // params is the caller's map, so this entry stays in it after the run.
            params.put("autofinish_executed", "true");
            FlurryAgent.logEvent("Reader_Autofinish", params);
            this.activity.finish();
        }
    }
}
