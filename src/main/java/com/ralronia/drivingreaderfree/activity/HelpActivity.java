package com.ralronia.drivingreaderfree.activity;

import android.os.Bundle;

import com.ralronia.drivingreaderfree.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends android.support.v7.a.u {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
