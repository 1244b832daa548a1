/*
 * Only inflates the activity_help layout when created, adding no state or behavior of its own.
 */
package com.ralronia.drivingreaderfree.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralronia.drivingreaderfree.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
