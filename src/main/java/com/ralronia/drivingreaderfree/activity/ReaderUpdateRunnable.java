/*
 * Shows a message and its sender on the reader and re-enables the stop button in one posted step,
 * so the views change together on the UI thread.
 */
package com.ralronia.drivingreaderfree.activity;

// Update the message views and enable the stop button
class ReaderUpdateRunnable implements Runnable {

    final String message;
    final String from;
    final ReaderActivity activity;

    ReaderUpdateRunnable(ReaderActivity activity, String message, String from) {
        this.message = message;
        this.from = from;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageView.setText(message);
        activity.fromView.setText("From: " + from);
        activity.stopButton.setEnabled(true);
    }
}
