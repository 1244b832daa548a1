/*
 * Settings screen that loads the traffic and sensitivity seek bars and the speakers check box from
 * the "main_prefs" preferences, then attaches listeners that write each change back. onCreate must
 * set the layout before loadPreferences, because the views are looked up there.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.ralronia.drivingreaderfree.R;

public class SettingsActivity extends AppCompatActivity {

	private SeekBar trafficBar, sensitivityBar;
	private CheckBox speakersCheckBox;

	private void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences("main_prefs", MODE_PRIVATE);
		// Both seek bars fall back to 1 and the speakers box to true when nothing is stored.
		int trafficPrefValue = prefs.getInt("traffic", 1);

		int sensitivityPrefValue = prefs.getInt("sensitivity", 1);

		trafficBar = (SeekBar) (findViewById(R.id.seekBar));
		trafficBar.setProgress(trafficPrefValue);

		sensitivityBar = (SeekBar) (findViewById(R.id.sensitivityBar));
		sensitivityBar.setProgress(sensitivityPrefValue);

		// Listeners are attached after setProgress and setChecked, so restoring the saved values
		// does not write them back or clear the audio stream.
		trafficBar.setOnSeekBarChangeListener(new TrafficSeekListener(this, prefs));
		sensitivityBar.setOnSeekBarChangeListener(new SensitivitySeekListener(this, prefs));

		speakersCheckBox = (CheckBox) (findViewById(R.id.checkSpeakers));

		boolean speakersCheckBoxValue = prefs.getBoolean("audio_speakers", true);

		speakersCheckBox.setChecked(speakersCheckBoxValue);

		speakersCheckBox.setOnCheckedChangeListener(new SpeakersCheckListener(this, prefs));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		loadPreferences();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}
}
