/*
 * Dialog button handler that finishes MainActivity whichever button index it receives, since the
 * index is not read.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.DialogInterface;

class MainCloseListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    MainCloseListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
