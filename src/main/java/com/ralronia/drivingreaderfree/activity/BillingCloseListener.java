/*
 * Dialog button handler that ends the billing screen with result code 40, which the screen that
 * started it receives as the result.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.DialogInterface;

class BillingCloseListener implements DialogInterface.OnClickListener {

    final BillingActivity activity;

    BillingCloseListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.setResult(40);
        activity.finish();
    }
}
