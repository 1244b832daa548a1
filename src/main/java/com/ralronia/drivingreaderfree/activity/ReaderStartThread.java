/*
 * Runs handleSmsRead on a new thread with the bundle found under the package's BUNDLE extra; the
 * bundle is null if that extra is absent.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.Intent;
import android.os.Bundle;

// Handle the intent's bundle in a background thread
class ReaderStartThread extends Thread {

    final Intent intent;
    final ReaderActivity activity;

    ReaderStartThread(ReaderActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        Bundle extras = intent.getBundleExtra("com.ralronia.drivingreaderfree.extra.BUNDLE");
        this.activity.handleSmsRead(extras);
    }
}
