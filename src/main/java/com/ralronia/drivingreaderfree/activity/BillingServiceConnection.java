/*
 * Reacts to binding with the billing service: on connect it wraps the binder, stores it as
 * activity.billingService and checks a support response, starting the trial upgrade check on 0 and
 * showing a message otherwise. On disconnect it clears billingService and shows the upgrade error,
 * so later callers must expect that field to be null.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralronia.drivingreaderfree.logging.AppLog;

// Handle connection to service
class BillingServiceConnection implements ServiceConnection {

    final BillingActivity activity;

    BillingServiceConnection(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Connect to the service
        activity.billingService = com.a.a.a.b.a(iBinder);

        AppLog.warn("service connected");

        try {
            // A result of 0 is the only value that moves on to startTrialUpgradeCheck; every other
            // value is reported as unsupported with its code logged.
            int response = activity.billingService.a(3, activity.getPackageName(), "inapp");
            if (response == 0) {
                activity.startTrialUpgradeCheck();
            } else {
                // Oops, billing is not supported on this device
                activity.showMessage("Sorry, billing is not supported on your device.");
                AppLog.warn("Billing is not supported, code: " + response);
            }
        } catch (RemoteException e) {
            // Error checking billing support
            activity.showTrialUpgradeError();
            AppLog.warn("Exception checking billing support");
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Can't connect to the play store
        activity.billingService = null;
        activity.showTrialUpgradeError();
        AppLog.warn("service disconnected");
    }
}
