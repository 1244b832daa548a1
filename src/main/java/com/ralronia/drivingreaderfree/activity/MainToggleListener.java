/*
 * Handles the main on/off switch: it shows a toast for the new state, saves it under the "enabled"
 * preference, and starts or stops ActivityService to match. Turning it on also calls validateTrial
 * before the service is started.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.service.ActivityService;

class MainToggleListener implements CompoundButton.OnCheckedChangeListener {

    final SharedPreferences prefs;
    final MainActivity mainActivity;

    MainToggleListener(MainActivity mainActivity, SharedPreferences prefs) {
        this.prefs = prefs;
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        String newText = mainActivity.getString(R.string.toast_enabled);
        if (!isChecked) {
            newText = mainActivity.getString(R.string.toast_disabled);
        }

        // Notify the user
        Toast.makeText(mainActivity, newText, Toast.LENGTH_LONG).show();

        // Save the preference
        prefs.edit().putBoolean("enabled", isChecked).apply();

        // apply above updates the in-memory preferences at once and writes to disk in the
        // background.
        if (isChecked) {

            // Called only on the enable path, and always before startService.
            mainActivity.validateTrial();

            // Start the background service
            Intent serviceIntent = new Intent(mainActivity, ActivityService.class);
            mainActivity.startService(serviceIntent);
        } else {

            // Stop the background service
            Intent serviceIntent = new Intent(mainActivity, ActivityService.class);
            // stopService on a service that is not running does nothing, so turning the switch off
            // twice has no extra effect.
            mainActivity.stopService(serviceIntent);
        }
    }
}
