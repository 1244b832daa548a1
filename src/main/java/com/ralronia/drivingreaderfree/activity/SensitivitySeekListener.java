/*
 * Saves the sensitivity seek bar position under "sensitivity" in the preferences it was given.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.SharedPreferences;
import android.widget.SeekBar;

class SensitivitySeekListener implements SeekBar.OnSeekBarChangeListener {

    final SharedPreferences prefs;
    final SettingsActivity settingsActivity;

    SensitivitySeekListener(SettingsActivity refActivity, SharedPreferences prefs) {
        settingsActivity = refActivity;
        this.prefs = prefs;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // commit writes synchronously on every progress step, and fromUser is not checked, so
        // changes made from code are saved too.
        prefs.edit().putInt("sensitivity", progress).commit();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
