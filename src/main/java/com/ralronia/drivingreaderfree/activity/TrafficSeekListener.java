/*
 * Saves the traffic seek bar position under "traffic" in the preferences it was given.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.SharedPreferences;
import android.widget.SeekBar;

class TrafficSeekListener implements SeekBar.OnSeekBarChangeListener {

    final SharedPreferences prefs;
    final SettingsActivity settingsActivity;

    TrafficSeekListener(SettingsActivity settingsActivity, SharedPreferences prefs) {
        this.settingsActivity = settingsActivity;
        this.prefs = prefs;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // commit writes synchronously on every progress step, and fromUser is not checked, so
        // changes made from code are saved too.
        prefs.edit().putInt("traffic", progress).commit();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
