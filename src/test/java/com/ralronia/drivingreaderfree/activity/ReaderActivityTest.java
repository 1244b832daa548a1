/*
 * Tests the path of an incoming SMS through MessageReceiver into ReaderActivity. The reader opens
 * only in the right driving state, shows the sender and text, speaks them, counts trial messages
 * and posts notifications. Each test starts enabled and driving with the fake phone installed.
 * read() drives the lifecycle, reports the speech engine ready, waits for ReaderStartThread to end
 * and drains the main looper.
 */
package com.ralronia.drivingreaderfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.service.ActivityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /** A GSM SMS-DELIVER: "Hello there" from +15551234567. */
    private static final String PDU = "00040B915155214365F70000421051010300000BC8329BFD06D1D1657919";

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        com.ralronia.drivingreaderfree.Phone.install();
        prefs = app.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        // Both flags are set so the receiver opens the reader by default; single tests clear them
        // to check the other cases.
        prefs.edit().putBoolean("enabled", true).putBoolean("driving", true).commit();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private void addContact(String number, String name) {
        ContentValues values = new ContentValues();
        // Phone here is the contacts data class, not the test fixture, which is why setUp names
        // the fixture by its full name.
        values.put(Phone.NUMBER, number);
        values.put(Phone.DISPLAY_NAME, name);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** The SMS as the phone broadcasts it; returns the activity MessageReceiver started, if any. */
    private Intent receiveSms() {
        // The hex constant becomes bytes two characters at a time, so its length must be even.
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        // Broadcast the way the platform delivers an SMS, with a pdus array and the 3gpp format;
        // the return is null when the receiver started nothing.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the reader for a received SMS; the TTS engine then reports ready, and the reader speaks. */
    private ActivityController<ReaderActivity> read(boolean resume) throws Exception {
        // Built from the exact intent the receiver produced, so the reader gets the extras the
        // receiver passed on.
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, receiveSms());
        reader.create().start();
        if (resume) {
            reader.resume();
        }
        // Calling the captured init listener with SUCCESS reports the engine ready, after which
        // the reader begins.
        shadowOf(reader.get().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Polls every 10 ms for at most 500 rounds, about five seconds, until no ReaderStartThread
        // is alive, then drains what it posted.
        for (int i = 0; i < 500 && readerThreadRunning(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    private static boolean readerThreadRunning() {
        // Finds the thread by type among all live threads, since the test holds no reference to
        // it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReaderStartThread && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private List<String> spoken(ReaderActivity reader) {
        return shadowOf(reader.tts).getSpokenTextList();
    }

    private int trialCount() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("trial_message_count", 0);
    }

    @Test
    public void smsWhileDrivingIsShownAndReadAloud() throws Exception {
        // Stored in a formatted local form, this contact must still resolve as the sender's name.
        addContact("(555) 123-4567", "Alice");
        ReaderActivity reader = read(true).get();

        assertEquals("Hello there ", reader.messageView.getText().toString());
        assertEquals("From: Alice", reader.fromView.getText().toString());
        assertEquals(Arrays.asList("New message from ", "Alice. ", "Hello there "), spoken(reader));
        // One read message raises the trial count from 0 to 1.
        assertEquals(1, trialCount());

        reader.findViewById(R.id.button).performClick();
        // The stop button halts speech and is disabled afterwards.
        assertTrue(shadowOf(reader.tts).isStopped());
        assertFalse(reader.stopButton.isEnabled());
    }

    @Test
    public void unknownNumberIsShownAndSpokenDigitByDigit() throws Exception {
        // Neither number matches the sender, so the raw number is shown and each digit is spoken
        // as its own utterance, then a space, then the text.
        addContact("555 999 0000", "Bob");
        addContact("+44 20 5551 234 5678", "Carol");
        ReaderActivity reader = read(true).get();

        assertEquals("From: +15551234567", reader.fromView.getText().toString());
        assertEquals(Arrays.asList("New message from ", "1", "5", "5", "5", "1", "2", "3", "4", "5", "6", "7",
                " ", "Hello there "), spoken(reader));
    }

    @Test
    public void smsOpensTheReaderOnlyWhenDrivingOrCoolingDownWithoutManualStop() {
        // Not driving and no cooldown: no reader is started.
        prefs.edit().putBoolean("driving", false).commit();
        assertNull(receiveSms());

        prefs.edit().putBoolean("cooldown", true).commit();
        // Cooldown alone opens the reader, and the original pdus extra is passed on inside a
        // bundle extra.
        assertNotNull(receiveSms().getBundleExtra("com.ralronia.drivingreaderfree.extra.BUNDLE").get("pdus"));

        // A manual stop blocks the reader even during cooldown.
        prefs.edit().putBoolean("driving_manual_stop", true).commit();
        assertNull(receiveSms());

        prefs.edit().putBoolean("enabled", false).commit();
        shadowOf(app).clearStartedServices();
        // With enabled false, no reader opens and the receiver stops ActivityService.
        assertNull(receiveSms());
        assertEquals(ActivityService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void readerFinishesItself20SecondsLaterWhenNotResumed() throws Exception {
        // Without resume, the reader closes itself: it is still open at 19 s and finishing one
        // second later.
        ReaderActivity reader = read(false).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(reader.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void lowVolumeOrSilentModePostsTheWarning() throws Exception {
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // System stream volume 2 posts no warning 5678, while volume 1 does.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
        read(true);
        assertNull(shadowOf(notifications).getNotification(5678));

        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 1, 0);
        read(true);
        assertNotNull(shadowOf(notifications).getNotification(5678));

        // Clears the earlier warning so the next check passes only if silent mode posts it again
        // at volume 2.
        notifications.cancelAll();
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        read(true);
        assertNotNull(shadowOf(notifications).getNotification(5678));
    }

    @Test
    public void speechGoesToTheRingStreamOnlyWithSpeakersAndBluetoothWhenNotSilent() throws Exception {
        // With audio_stream set to music and no Bluetooth audio, speech uses the music stream.
        prefs.edit().putInt("audio_stream", AudioManager.STREAM_MUSIC).commit();
        read(true);
        assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        // Once A2DP is connected and audio_speakers is unset, speech moves to the ring stream.
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        read(true);
        assertEquals(AudioManager.STREAM_RING, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        // The routed stream falls back to the stored one when speakers are off or the ringer is
        // silent, even with Bluetooth still connected.
        prefs.edit().putBoolean("audio_speakers", false).commit();
        assertEquals(AudioManager.STREAM_MUSIC, ActivityService.getRoutedAudioStream(app));
        prefs.edit().putBoolean("audio_speakers", true).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(AudioManager.STREAM_MUSIC, ActivityService.getRoutedAudioStream(app));
    }

    @Test
    public void afterTenMessagesTheSmsIsShownNotSpokenAndUpgradeOpensMain() throws Exception {
        // Starting at 10 puts the trial at its limit before this message arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("trial_message_count", 10).commit();
        ReaderActivity reader = read(true).get();

        assertEquals("Hello there ", reader.messageView.getText().toString());
        // Over the limit, the message is shown but not spoken and the count stays at 10. Trial
        // notification 5555 is posted, and the stop button gives way to the upgrade button.
        assertTrue(spoken(reader).isEmpty());
        assertEquals(10, trialCount());
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Driving Reader Trial", shadowOf(shadowOf(notifications).getNotification(5555)).getContentTitle());
        assertEquals(View.GONE, reader.findViewById(R.id.button).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.btnUpgrade).getVisibility());

        // The upgrade button opens MainActivity.
        reader.findViewById(R.id.btnUpgrade).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
