/*
 * Dialog button handler that starts the purchase flow again by calling startPurchaseFlow, leaving
 * the billing screen open.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.DialogInterface;

class BillingRetryListener implements DialogInterface.OnClickListener {

    final BillingActivity activity;

    BillingRetryListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.startPurchaseFlow();
    }
}
