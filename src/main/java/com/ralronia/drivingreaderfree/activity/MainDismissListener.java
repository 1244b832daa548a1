/*
 * Finishes MainActivity whenever the dialog is dismissed, whether by a button, the back key or
 * code, closing the screen along with the dialog.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.DialogInterface;

class MainDismissListener implements DialogInterface.OnDismissListener {

    final MainActivity activity;

    MainDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
