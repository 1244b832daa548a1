/*
 * Saves the speakers check box under "audio_speakers" and, when it is turned off, calls
 * ActivityService.clearAudioStream with the application context.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ralronia.drivingreaderfree.service.ActivityService;

class SpeakersCheckListener implements CompoundButton.OnCheckedChangeListener {

    final SharedPreferences prefs;
    final SettingsActivity settingsActivity;

    SpeakersCheckListener(SettingsActivity refActivity, SharedPreferences prefs) {
        settingsActivity = refActivity;
        this.prefs = prefs;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // commit finishes before clearAudioStream runs, so the stored value is already false when
        // the stream is cleared.
        prefs.edit().putBoolean("audio_speakers", isChecked).commit();

        // if the user disabled the speakers usage, clear the audio stream
        if (!isChecked) {
            ActivityService.clearAudioStream(settingsActivity.getApplicationContext());
        }
    }
}
