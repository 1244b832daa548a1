package com.ralronia.drivingreaderfree.activity;

// Update the message views and enable the stop button
class ReaderUpdateRunnable implements Runnable {

    /**
     * Must be posted to the UI thread, because it changes views.
     */
    final String title;
    final String subtitle;
    final ReaderActivity activity;

    ReaderUpdateRunnable(ReaderActivity activity, String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageView.setText(title);
        activity.fromView.setText("From: " + subtitle);
        activity.stopButton.setEnabled(true);
    }
}
