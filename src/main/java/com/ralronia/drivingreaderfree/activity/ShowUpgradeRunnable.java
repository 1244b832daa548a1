/*
 * Swaps the reader's regular button for the upgrade button by looking both up by id; GONE also
 * removes the regular button's space from the layout.
 */
package com.ralronia.drivingreaderfree.activity;

import android.view.View;

import com.ralronia.drivingreaderfree.R;

class ShowUpgradeRunnable implements Runnable {

    final ReaderActivity activity;

    ShowUpgradeRunnable(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Hide the regular button and show the "upgrade" button instead
        this.activity.findViewById(R.id.button).setVisibility(View.GONE);
        this.activity.findViewById(R.id.btnUpgrade).setVisibility(View.VISIBLE);
    }
}
