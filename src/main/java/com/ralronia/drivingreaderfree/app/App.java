/*
 * Reads the logger flag from a string resource when the process starts and switches AppLog on or
 * off for the whole app.
 */
package com.ralronia.drivingreaderfree.app;

import android.app.Application;

import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.logging.AppLog;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppLog.setEnabled(Boolean.parseBoolean(getString(R.string.config_logger_enabled)));
    }
}
