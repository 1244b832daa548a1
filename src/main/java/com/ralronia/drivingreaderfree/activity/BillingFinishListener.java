/*
 * Dialog button handler that ends the billing screen with result code 30; the code is set before
 * finish so the starting screen receives it.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.DialogInterface;

class BillingFinishListener implements DialogInterface.OnClickListener {

    final BillingActivity activity;

    BillingFinishListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.setResult(30);
        activity.finish();
    }
}
