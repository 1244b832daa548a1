/*
 * Tests MainActivity as the manifest launches it, with the fake phone from Phone installed. It
 * covers the reader switch and service start and stop, the trial limit and billing round trip,
 * each options menu item, the settings screen's reading and saving of preferences, and AppLog's
 * switch. Settings live in the main_prefs file, while the trial count and paid flag live in the
 * default shared preferences. Tests seed these before starting an activity, so it reads the seeded
 * values.
 */
package com.ralronia.drivingreaderfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ralronia.drivingreaderfree.Phone;
import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.logging.AppLog;
import com.ralronia.drivingreaderfree.service.ActivityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // main_prefs holds enabled, driving, audio_stream, traffic and the other user settings;
        // the trial counter and paid flag are kept in the default preferences instead.
        prefs = app.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        Phone.install();
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.ralronia.drivingreaderfree");
        // Checks that the manifest's launcher entry resolves to MainActivity, then builds it with
        // that same intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private void setTrialCount(int count) {
        // Written to the default preferences, not main_prefs; start() must come afterwards so the
        // activity reads the new count.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("trial_message_count", count).commit();
    }

    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens the activity that the app asked for, from the intent it recorded. */
    private <T extends Activity> T open(Class<T> activity) {
        // Consumes the next recorded start, so repeated calls see successive intents; the class
        // check fails fast if the app opened something else.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void startsFromTheManifestDisabledWithoutUpgrade() {
        MainActivity main = start();

        assertFalse(((Switch) main.findViewById(R.id.switch_toggle)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.btnUpgrade).getVisibility());
    }

    @Test
    public void switchEnablesAndDisablesTheReader() {
        MainActivity main = start();
        main.findViewById(R.id.switch_toggle).performClick();

        assertEquals(app.getString(R.string.toast_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(ActivityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With the trial count at zero, the switch turns the reader on directly without asking for
        // BillingActivity.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        main.findViewById(R.id.switch_toggle).performClick();

        assertEquals(app.getString(R.string.toast_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("enabled", true));
        assertEquals(ActivityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void trialEndsAtTenMessagesUnlessPaid() {
        // Nine messages keep the upgrade button hidden; ten is the first count that shows it.
        setTrialCount(9);
        assertEquals(View.GONE, start().findViewById(R.id.btnUpgrade).getVisibility());

        setTrialCount(10);
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnUpgrade).getVisibility());

        // At the limit, the switch launches BillingActivity for a result, passing
        // start_result_code 10.
        main.findViewById(R.id.switch_toggle).performClick();
        Intent billing = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals(10, billing.getIntExtra("start_result_code", 0));
        // Result 20 hides the upgrade button and RESULT_CANCELED shows it again; the same intent
        // serves as the request for both.
        shadowOf(main).receiveResult(billing, 20, null);
        assertEquals(View.GONE, main.findViewById(R.id.btnUpgrade).getVisibility());
        shadowOf(main).receiveResult(billing, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnUpgrade).getVisibility());

        // paid_verified alone hides the button at startup while the trial count is still 10.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("paid_verified", true).commit();
        assertEquals(View.GONE, start().findViewById(R.id.btnUpgrade).getVisibility());
    }

    @Test
    public void menuItemsDoTheirJobs() {
        prefs.edit().putBoolean("enabled", true).commit();
        MainActivity main = start();

        shadowOf(main).clickMenuItem(R.id.setting_help);
        HelpActivity help = open(HelpActivity.class);
        ViewGroup content = help.findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.help_text), ((TextView) content.getChildAt(0)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted());

        // Each row pairs an output menu item with the AudioManager stream constant it must store
        // under audio_stream.
        int[][] outputs = {{R.id.setting_outputmusic, AudioManager.STREAM_MUSIC},
                {R.id.setting_outputnotification, AudioManager.STREAM_NOTIFICATION},
                {R.id.setting_outputvoicecall, AudioManager.STREAM_VOICE_CALL},
                {R.id.setting_outputsystem, AudioManager.STREAM_SYSTEM}};
        for (int[] output : outputs) {
            shadowOf(main).clickMenuItem(output[0]);
            assertEquals(output[1], prefs.getInt("audio_stream", -1));
        }

        shadowOf(main).clickMenuItem(R.id.setting_driving);
        assertTrue(prefs.getBoolean("driving", false));
        shadowOf(main).clickMenuItem(R.id.setting_stopdriving);
        assertFalse(prefs.getBoolean("driving", true));

        shadowOf(main).clickMenuItem(R.id.incrementTrial);
        // The incrementTrial item adds one, from 0 to 1 here because nothing set the count before.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("trial_message_count", 0));

        // Builds the options menu on a separate RoboMenu to check that the event_log item is
        // visible.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.event_log).isVisible());
        shadowOf(main).clickMenuItem(R.id.event_log);
        assertEquals(ActivityLogActivity.class.getName(), nextStarted());

        shadowOf(main).clickMenuItem(R.id.setting_gplus);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Expects a plain ACTION_VIEW intent carrying a fixed web address.
        assertEquals("https://plus.google.com/+SampleDeveloper/posts", web.getDataString());
    }

    @Test
    public void settingsShowAndSaveTheStoredValues() {
        // Seeded values differ from those set later, so both the initial display and each save can
        // be observed.
        prefs.edit().putInt("traffic", 2).putInt("sensitivity", 0).putBoolean("audio_speakers", false)
                .putInt("audio_stream", AudioManager.STREAM_MUSIC).commit();
        // The settings entry is reached as the third child of the switch's parent layout, so
        // reordering that layout changes which view gets clicked.
        ViewGroup mainLayout = (ViewGroup) start().findViewById(R.id.switch_toggle).getParent();
        mainLayout.getChildAt(2).performClick();
        SettingsActivity settings = open(SettingsActivity.class);

        SeekBar traffic = settings.findViewById(R.id.seekBar);
        SeekBar sensitivity = settings.findViewById(R.id.sensitivityBar);
        CheckBox speakers = settings.findViewById(R.id.checkSpeakers);
        assertEquals(2, traffic.getProgress());
        assertEquals(0, sensitivity.getProgress());
        assertFalse(speakers.isChecked());
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        traffic.setProgress(1);
        sensitivity.setProgress(2);
        // Each change is saved at once, with no separate save step.
        speakers.performClick();
        assertEquals(1, prefs.getInt("traffic", -1));
        assertEquals(2, prefs.getInt("sensitivity", -1));
        assertTrue(prefs.getBoolean("audio_speakers", false));
        // With speakers on, audio_stream is kept; turning speakers off removes the key entirely
        // rather than storing another value.
        assertTrue(prefs.contains("audio_stream"));

        speakers.performClick();
        assertFalse(prefs.getBoolean("audio_speakers", true));
        assertFalse(prefs.contains("audio_stream"));
    }

    @Test
    public void appLogWritesOnlyWhileEnabled() {
        // Logging is on from application startup, so the boot broadcast writes exactly one line
        // under the DrivingReader tag.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("DrivingReader").size());

        // Once disabled, a second boot broadcast adds nothing, so the count stays at one.
        AppLog.setEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("DrivingReader").size());
    }
}
