/*
 * Runs handleSmsRead on a new thread with the bundle stored under the package's BUNDLE extra, so
 * the caller's thread does not wait for it.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.Intent;
import android.os.Bundle;

class ReaderRestoreThread extends Thread {

    final Intent intent;
    final ReaderActivity activity;

    ReaderRestoreThread(ReaderActivity readerActivity, Intent intent) {
        this.activity = readerActivity;
        this.intent = intent;
    }

    @Override
    public void run() {
        Bundle extras = intent.getBundleExtra("com.ralronia.drivingreaderfree.extra.BUNDLE");
        this.activity.handleSmsRead(extras);
    }
}
