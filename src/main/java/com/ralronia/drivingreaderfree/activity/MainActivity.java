/*
 * Entry screen of the app. onCreate restores the enable switch from the main_prefs file and starts
 * ActivityService when the switch is on. It then runs the Play Services check, which logs a Flurry
 * event and, on success, calls validateTrial. validateTrial either launches BillingActivity for a
 * result under request code 10 or reveals the upgrade button, and onActivityResult shows or hides
 * that button according to the billing result code. Most options-menu items call static
 * ActivityService helpers that change the driving state, the trial count or the routed audio
 * stream.
 */
package com.ralronia.drivingreaderfree.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.service.ActivityService;
import com.ralronia.drivingreaderfree.logging.AppLog;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

	/**
	 * While true, checkPlayServices treats Play Services as available whatever the real check
	 * returns.
	 */
	private boolean bypassPlayServicesCheck = true;
	private Switch enabledToggle;

	/**
	 * ActivityService.isActive decides the outcome. When it reports active, nothing happens;
	 * otherwise an enabled app goes straight to billing and a disabled one only gets the upgrade
	 * button.
	 */
	final void validateTrial() {
		AppLog.info("Validate trial...");

		final SharedPreferences prefs = getSharedPreferences("main_prefs", MODE_PRIVATE);
		final boolean appEnabled = prefs.getBoolean("enabled", false);

		AppLog.info("validate: app enabled? " + appEnabled);

		if (!ActivityService.isActive(this)) {

			// if app is enabled, then validate the account, otherwise
			// skip the validation for now
			if (appEnabled) {
				AppLog.info("Account is not usable, validate purchase");

				startBillingActivity();
			} else {
				AppLog.info("validate: app is disabled, don't check, but show the button");

				// they've used up the trial and app is disabled, show the
				// upgrade button
				showUpgradeButton();
			}
		} else {
			AppLog.info("validate: account is usable, nothing to do");
		}

	}

	private void showUpgradeButton() {
		// findViewById returns null when the current layout has no btnUpgrade view, and the check
		// keeps this from throwing.
		final View v = findViewById(R.id.btnUpgrade);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	private void hideUpgradeButton() {
		final View v = findViewById(R.id.btnUpgrade);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	private void startBillingActivity() {
		final Intent billing = new Intent(MainActivity.this, BillingActivity.class);
		// The extra and the request code are both 10. BillingActivity stores the extra as
		// startResultCode, and onActivityResult matches the request code.
		billing.putExtra("start_result_code", 10);
		startActivityForResult(billing, 10);
	}

	private void setupEnabledToggle() {
		final SharedPreferences prefs = getSharedPreferences("main_prefs", MODE_PRIVATE);

		enabledToggle = (Switch) findViewById(R.id.switch_toggle);

		final boolean enabled = prefs.getBoolean("enabled", false);
		// The saved state is applied before the listener is attached, so restoring it does not
		// fire MainToggleListener. A missing key counts as disabled.
		enabledToggle.setChecked(enabled);

		if (enabled) {
			startService(new Intent(MainActivity.this, ActivityService.class));
		}

		final MainToggleListener toggleListener = new MainToggleListener(this, prefs);

		enabledToggle.setOnCheckedChangeListener(toggleListener);
	}

	private void checkPlayServices() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// For example, with the flag true a real result of SERVICE_MISSING is replaced by SUCCESS,
		// so the error dialogs below are reached only when the flag is false.
		if (bypassPlayServicesCheck) {
			result = ConnectionResult.SUCCESS;
		}

		HashMap<String, String> flurryProps = new HashMap<String, String>();

		switch (result) {
			case ConnectionResult.SUCCESS:
				flurryProps.put("status", "available");
				validateTrial();
				break;
			default:
				flurryProps.put("status", "unavailable: " + result);
				// User-recoverable errors get the Play Services dialog, whose request code 1324
				// has no case in onActivityResult. Other errors get a dialog that cannot be
				// cancelled and shows the platform's error text.
				if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
					flurryProps.put("recoverable", "true");
					final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this,
							1324);
					errorDialog.setOnDismissListener(new MainDismissListener(this));
					errorDialog.show();
				} else {
					flurryProps.put("recoverable", "false");
					final Dialog dlg =
							new AlertDialog.Builder(this).setMessage(GooglePlayServicesUtil.getErrorString(result))
									.setCancelable(false).setPositiveButton("Ok", new MainCloseListener(this)).create();

					dlg.show();
				}

				break;
		}

		// Logged once per check on every branch, with the status and, for failures, whether the
		// error is recoverable.
		FlurryAgent.logEvent("Google_Services_Available", flurryProps);
	}

	public void btnClickSettings(final View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void btnClickUpgrade(final View v) {
		startBillingActivity();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.info("Activity Result - request: " + requestCode + " result: " + resultCode);

		switch (requestCode) {
			case 10:

				// Result codes from BillingActivity: RESULT_CANCELED, which it also sets when the
				// buy screen returns anything but OK, shows the upgrade button; 20 means a
				// verified purchase and hides it; 30 and 40 are handled like cancellation.
				switch (resultCode) {
					case RESULT_CANCELED:
						showUpgradeButton();
						break;
					case 20:
						hideUpgradeButton();
						break;
					case 30:
					case 40:
						showUpgradeButton();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setupEnabledToggle();
		checkPlayServices();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// setup debug menus
		final boolean debug = Boolean.parseBoolean(getString(R.string.config_debug));
		// Boolean.parseBoolean yields true only for the text true in any letter case, so any other
		// config value leaves the event_log item as the menu resource defines it.
		if (debug) {
			menu.findItem(R.id.event_log).setVisible(true);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.setting_help) {

			startActivity(new Intent(this, HelpActivity.class));
		} else if (item.getItemId() == R.id.setting_driving) {
			// Debug entries force the driving state on or off, or add to the trial message count,
			// through static ActivityService calls.
			ActivityService.updateDrivingState(this, true, null);
		} else if (item.getItemId() == R.id.incrementTrial) {

			ActivityService.incrementTrialMessageCount(this);
		} else if (item.getItemId() == R.id.setting_stopdriving) {
			ActivityService.updateDrivingState(this, false, null);
		} else if (item.getItemId() == R.id.event_log) {
			startActivity(new Intent(this, ActivityLogActivity.class));
		} else if (item.getItemId() == R.id.setting_outputmusic) {
			// Chooses the AudioManager stream that ReaderActivity speaks on; ReaderActivity reads
			// the choice back through ActivityService.getRoutedAudioStream.
			ActivityService.setAudioStream(getApplicationContext(), AudioManager.STREAM_MUSIC);
		} else if (item.getItemId() == R.id.setting_outputnotification) {
			ActivityService.setAudioStream(getApplicationContext(), AudioManager.STREAM_NOTIFICATION);
		} else if (item.getItemId() == R.id.setting_outputvoicecall) {
			ActivityService.setAudioStream(getApplicationContext(), AudioManager.STREAM_VOICE_CALL);
		} else if (item.getItemId() == R.id.setting_outputsystem) {
			ActivityService.setAudioStream(getApplicationContext(), AudioManager.STREAM_SYSTEM);
		} else if (item.getItemId() == R.id.setting_gplus) {
			final Intent webIntent =
					new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+SampleDeveloper/posts"));
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(webIntent);
		} else if (item.getItemId() == R.id.settings) {
			// Reuses the settings button handler, which ignores its View argument, so passing null
			// is fine.
			this.btnClickSettings(null);
		}

		// super is called for every item, handled or not, and its return value is passed on.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session runs from onStart to onStop, matching the time the screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
