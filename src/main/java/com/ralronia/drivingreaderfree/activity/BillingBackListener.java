/*
 * Handles the back choice in a billing dialog: if the billing screen was started for a result it
 * reports result code 20, otherwise it opens MainActivity, and in both cases it finishes the
 * screen.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.DialogInterface;
import android.content.Intent;

class BillingBackListener implements DialogInterface.OnClickListener {

    final BillingActivity activity;

    BillingBackListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        boolean launchMain = false;
        // A startResultCode of 0 is the only case that launches MainActivity instead of setting a
        // result.
        if (activity.startResultCode != 0) {
            activity.setResult(20);
        } else {
            launchMain = true;
        }
        if (launchMain) {
            // We need to launch the main activity
            Intent intent = new Intent(activity, MainActivity.class);
            // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity if it is already on top instead of
            // stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        activity.finish();
    }
}
