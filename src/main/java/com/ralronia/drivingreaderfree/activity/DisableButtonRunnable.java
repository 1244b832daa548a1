/*
 * Disables the reader's stop button; as a Runnable it can be posted to the UI thread from
 * background work.
 */
package com.ralronia.drivingreaderfree.activity;

class DisableButtonRunnable implements Runnable {

    final ReaderActivity activity;

    DisableButtonRunnable(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.stopButton.setEnabled(false);
    }
}
