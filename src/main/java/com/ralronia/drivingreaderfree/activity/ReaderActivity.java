/*
 * Shows an incoming SMS and reads it aloud with TextToSpeech. onCreate creates the TTS engine with
 * a TtsInitListener and hands the starting intent to a ReaderStartThread; onNewIntent uses a
 * ReaderRestoreThread instead. handleSmsRead rebuilds the message from its PDUs and resolves the
 * sender to a contact name where it can. It then posts the text to the screen and either shows a
 * trial-ended notification or waits on the ttsReady latch and speaks the sender and body on the
 * stream that ActivityService routes to. Audio focus is taken before speaking and released in
 * onSpeakingCompleted, and the resumed flag decides whether the screen schedules its own
 * auto-finish.
 */
package com.ralronia.drivingreaderfree.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.service.ActivityService;
import com.ralronia.drivingreaderfree.logging.AppLog;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class ReaderActivity extends AppCompatActivity {

    TextView messageView, fromView;
    Button stopButton;

    private Handler handler;

    /**
     * Returns the display name of a contact whose number matches. It returns null when the number
     * is empty, when the platform is older than Honeycomb, or when no row matches.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String lookupContactName(final String phoneNumber) {
        String name = null;
        if (!TextUtils.isEmpty(phoneNumber) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            String parsedNumber = phoneNumber;
            // A leading +1, and then a leading 1, are stripped so the search uses only the
            // national digits; for example, +15551234567 becomes 5551234567.
            if (phoneNumber.startsWith("+1")) {
                parsedNumber = phoneNumber.substring(2);
            }

            if (parsedNumber.startsWith("1")) {
                parsedNumber = parsedNumber.substring(1);
            }

            parsedNumber = parsedNumber.trim();

            // A % wildcard goes around every digit so the LIKE query still matches stored numbers
            // that contain separators; 5551234 becomes %5%5%5%1%2%3%4%.
            String numberWithPercentDividers = "%";
            for (final char c : parsedNumber.toCharArray()) {
                numberWithPercentDividers = numberWithPercentDividers + c + "%";
            }

            final String[] projection =
                    new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, "display_name", "display_name_alt", "display_name",
                            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER };

            // Only rows flagged as having a phone number are searched, and the pattern is passed
            // as a bound argument rather than written into the selection.
            final Cursor contacts =
                    getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ? AND "
                            + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?", new String[] { "1", numberWithPercentDividers }, null);

            AppLog.debug(contacts.getCount() + " records matched for " + parsedNumber);

            // Places the cursor before the first row, so the loop's first moveToNext lands on row
            // 0.
            contacts.moveToPosition(-1);
            try {
                while (contacts.moveToNext()) {
                    final String phone = contacts.getString(1);
                    final String displayName = contacts.getString(2);
                    final String displayNameAlt = contacts.getString(3);
                    final String displayNamePrimary = contacts.getString(4);

                    AppLog.debug("number: " + phone + " displayName: " + displayName + " alt: " + displayNameAlt + " primary: " + displayNamePrimary);

                    // The LIKE pattern only narrows the rows; the number must be the sender's.
                    if (!PhoneNumberUtils.compare(phone, phoneNumber)) {
                        continue;
                    }

                    // Takes the first non-null value of the columns at indices 2, 4 and 3 from the
                    // first matching row; a row with all three null is skipped.
                    if (displayName != null) {
                        name = displayName;
                        break;
                    }

                    if (displayNamePrimary != null) {
                        name = displayNamePrimary;
                        break;
                    }

                    if (displayNameAlt != null) {
                        name = displayNameAlt;
                        break;
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a row throws.
                contacts.close();
            }
        }
        return name;
    }

    /**
     * A null bundle is logged and ignored. Each PDU's body is appended with a trailing space, so
     * body is empty only when there are no PDUs, and the sender is taken from the first PDU. View
     * changes go through runOnUiThread or the handler rather than touching views directly.
     */
    void handleSmsRead(final Bundle bundle) {
        if (bundle == null) {
            AppLog.error("handleActionRead: null bundle data");
            return;
        }

        final HashMap<String, String> parms = new HashMap<String, String>();

        String messageFrom = null;
        String body = "";
        final Object[] pdusObj = (Object[]) bundle.get("pdus");
        for (int i = 0; i < pdusObj.length; i++) {
            final SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

            body += currentMessage.getMessageBody() + " ";
            messageFrom = i == 0 ? currentMessage.getDisplayOriginatingAddress() : messageFrom;
        }

        if (!TextUtils.isEmpty(body)) {
            parms.put("message_length", "" + body.length());

            // The sender falls back from the contact name to the raw address and then to unknown.
            // contactName is kept so playMessage knows whether to speak a name or spell out a
            // number.
            String contactName = lookupContactName(messageFrom);
            String fromParam = contactName;

            if (TextUtils.isEmpty(fromParam)) {
                fromParam = messageFrom;
            }

            if (TextUtils.isEmpty(fromParam)) {
                fromParam = "unknown";
            }

            runOnUiThread(new ReaderUpdateRunnable(this, body, fromParam));

            // When ActivityService.isActive is false, nothing is spoken and the trial count stays
            // the same. Otherwise the count goes up once per message, after speakWhenReady
            // returns.
            if (!ActivityService.isActive(this)) {
                // show the trial over notification
                showTrialEndedNotification();
                resetUi();
            } else {
                speakWhenReady(fromParam, !TextUtils.isEmpty(contactName), body);
                ActivityService.incrementTrialMessageCount(ReaderActivity.this);
            }

            // When the activity is not in the foreground, an AutofinishRunnable is queued for 1000
            // * 20 = 20000 ms, which is 20 seconds.
            if (!resumed) {
                parms.put("autofinish_scheduled", "true");
                handler.postDelayed(new AutofinishRunnable(this, parms), 1000 * 20);
            }
        }
    }

    /**
     * The count is 1, so speakWhenReady blocks until the latch is counted down once. After that it
     * never blocks again, and every later message is spoken without waiting.
     */
    final CountDownLatch ttsReady = new CountDownLatch(1);
    /**
     * Starts at 99, which is not TextToSpeech.SUCCESS, so speech is skipped unless a success
     * status is stored before the latch opens.
     */
    int ttsStatus = 99;
    TextToSpeech tts;

    private AudioManager audioManager;

    /**
     * Set in onResume and cleared in onPause; handleSmsRead reads it to decide whether to schedule
     * auto-finish.
     */
    boolean resumed;

    /**
     * Waits on ttsReady, so the caller's thread stalls until the engine has reported. An interrupt
     * is only printed, and the status check then decides as usual. Transient audio focus is
     * requested on the routed stream before speaking and is abandoned in onSpeakingCompleted.
     */
    private void speakWhenReady(final String messageFrom, final boolean hasContact, final String body) {
        final HashMap<String, String> parms = new HashMap<String, String>();
        try {
            ttsReady.await();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        if (ttsStatus == TextToSpeech.SUCCESS) {
            parms.put("engine_status", "ready");

            // here we have to request focus

            AppLog.debug("Requesting focus...");
            audioManager.requestAudioFocus(null, ActivityService.getRoutedAudioStream(getApplicationContext()),
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            playMessage(messageFrom, hasContact, body);
        } else {
            if (tts == null) {
                parms.put("engine_status", "null engine");
            } else {
                parms.put("engine_status", "not ready: " + ttsStatus);
            }
        }

        FlurryAgent.logEvent("Speak_Message", parms);
    }

    /**
     * Posts notification 5678, which opens sound settings, when the volume is under 20% of the
     * stream maximum or silent mode is on. For example, volume 2 out of a maximum of 15 gives
     * 0.133, which is below 0.2 and triggers the warning. Because the ID is fixed, a new warning
     * replaces the old one.
     */
    private void warnIfVolumeLow(final int currentVolume) {
        AppLog.debug("current volume: " + currentVolume);

        final int stream = ActivityService.getRoutedAudioStream(getApplicationContext());
        final int maxVolume = audioManager.getStreamMaxVolume(stream);
        // The float cast keeps the fraction; integer division would give 0 for any volume below
        // the maximum.
        final float currentPct = (float) currentVolume / maxVolume;
        AppLog.debug("max call volume: " + maxVolume);
        AppLog.debug("volume min cutoff: " + currentPct);

        if (currentPct < 0.2f || ActivityService.isSilentMode(ReaderActivity.this)) {

            final Intent discardIntent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
            discardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent pendingIntentDisplay =
                    PendingIntent.getActivity(ReaderActivity.this, 234, discardIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationCompat.Builder n =
                    new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_volume_notify)
                            .setContentIntent(pendingIntentDisplay).setAutoCancel(true).setOngoing(false)
                            .setContentTitle("Driving Reader Volume").setContentText("Volume may be too low to read messages.  Tap to change volume settings.");

            final NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nManager.notify(5678, n.build());
        }
    }

    /**
     * Every utterance uses QUEUE_ADD, so the prefix, sender and body play in order after anything
     * already queued, all on the routed stream.
     */
    private void playMessage(final String messageFrom, final boolean hasContact, final String body) {
        AppLog.debug("PLAY: " + body);
        final HashMap<String, String> parms = new HashMap<String, String>();

        final HashMap<String, String> ttsParams = new HashMap<String, String>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(ActivityService
                .getRoutedAudioStream(getApplicationContext())));

        if (!TextUtils.isEmpty(messageFrom)) {
            tts.speak("New message from ", TextToSpeech.QUEUE_ADD, ttsParams);

            if (hasContact) {
                tts.speak(messageFrom + ". ", TextToSpeech.QUEUE_ADD, ttsParams);
            } else {
                // For a sender that is not a contact, a leading + is dropped. If what remains
                // parses as a long, each digit is queued as its own utterance so it is read digit
                // by digit; for example, +15551234 is read as 1, 5, 5, 5, 1, 2, 3, 4. An address
                // that does not parse, such as unknown, is spoken whole.
                String cleanedMessageFrom = messageFrom.trim();
                if (cleanedMessageFrom.startsWith("+")) {
                    cleanedMessageFrom = cleanedMessageFrom.substring(1);
                    cleanedMessageFrom = cleanedMessageFrom.trim();
                }

                try {
                    // check if phone number
                    Long.parseLong(cleanedMessageFrom);

                    for (final char c : cleanedMessageFrom.toCharArray()) {
                        tts.speak(c + "", TextToSpeech.QUEUE_ADD, ttsParams);
                    }

                    tts.speak(" ", TextToSpeech.QUEUE_ADD, ttsParams);

                } catch (final NumberFormatException e) {
                    tts.speak(cleanedMessageFrom + ". ", TextToSpeech.QUEUE_ADD, ttsParams);
                }
            }
        } else {
            tts.speak("New message, ", TextToSpeech.QUEUE_ADD, ttsParams);
        }

        // Only the body carries the utterance ID, so it is the one utterance that can be
        // recognised by ID.
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "driving_message_id");

        final int speakResult =
                tts.speak(body, TextToSpeech.QUEUE_ADD, ttsParams);

        // speak reports whether the body was queued, not whether it finished playing.
        parms.put("message_spoken_success", speakResult == TextToSpeech.SUCCESS ? "yes" : "no");

        final int stream = ActivityService.getRoutedAudioStream(getApplicationContext());

        audioManager.setSpeakerphoneOn(false);

        final int streamVolume = audioManager.getStreamVolume(stream);
        parms.put("message_spoken_volume", "" + streamVolume);

        warnIfVolumeLow(streamVolume);
        String streamName = "";
        // Maps the stream to a name for the Flurry event; any other stream is logged as an empty
        // string.
        switch (stream) {
            case AudioManager.STREAM_VOICE_CALL:
                streamName = "voicecall";
                break;
            case AudioManager.STREAM_SYSTEM:
                streamName = "system";
                break;
            case AudioManager.STREAM_NOTIFICATION:
                streamName = "notification";
                break;
            case AudioManager.STREAM_MUSIC:
                streamName = "music";
                break;
            default:
                break;
        }

        parms.put("message_spoken_stream", streamName);
        AppLog.debug("Playing message through: " + streamName);

        FlurryAgent.logEvent("Speak_Message", parms);
    }

    private void resetUi() {
        // Posted through the handler, so ShowUpgradeRunnable runs on the thread that created the
        // handler in onCreate.
        handler.post(new ShowUpgradeRunnable(this));
    }

    private void showTrialEndedNotification() {
        final Intent discardIntent = new Intent(this, MainActivity.class);
        discardIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT updates any existing PendingIntent with request code 555 in place.
        // SINGLE_TOP reuses a MainActivity already at the top instead of stacking another.
        final PendingIntent pendingIntentDisplay = PendingIntent.getActivity(this, 555, discardIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder n =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_notify_driving)
                        .setContentIntent(pendingIntentDisplay).setAutoCancel(true).setOngoing(false)
                        .setDefaults(7).setContentTitle("Driving Reader Trial")
                        .setContentText("Your free trial has ended.  If you enjoy hearing your messages read, upgrade to the full version now!").setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText("Your free trial has ended.  If you enjoy hearing your messages read, upgrade to the full version now!"));

        final NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // ID 5555 differs from the volume warning's 5678, so both notifications can be shown at
        // once.
        nManager.notify(5555, n.build());
    }

    final void resetStopButton() {
        stopButton.post(new EnableButtonRunnable(this));
    }

    public void btnClickUpgrade(final View v) {
        final Intent main = new Intent(this, MainActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
    }

    public void btnStop(final View v) {
        FlurryAgent.logEvent("Reading_User_Stopped");

        // The button is disabled at once, and tts.stop drops every utterance still queued,
        // including the body.
        stopButton.setEnabled(false);
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * Releases the audio focus that speakWhenReady requested. The button change is posted to
     * stopButton, so DisableButtonRunnable runs on the UI thread.
     */
    public void onSpeakingCompleted() {
        AppLog.debug("Speaking completed");
        stopButton.post(new DisableButtonRunnable(this));
        AppLog.debug("Abandoning focus...");
        audioManager.abandonAudioFocus(null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader);

        stopButton = (Button) findViewById(R.id.button);

        // Created on the UI thread, so runnables posted to it run there.
        handler = new Handler();
        final Intent startingIntent = getIntent();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        final HashMap<String, String> parms = new HashMap<String, String>();
        parms.put("start_engine_init", "true");

        // Engine creation starts before the views are looked up and before the reader thread
        // starts; TtsInitListener receives parms.
        tts = new TextToSpeech(this, new TtsInitListener(this, parms));

        messageView = (TextView) findViewById(R.id.message);
        fromView = (TextView) findViewById(R.id.from);

        // Every field the reading path uses is assigned before ReaderStartThread starts with the
        // intent.
        if (startingIntent != null) {
            new ReaderStartThread(this, startingIntent).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop drops queued speech and shutdown releases the engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();

        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A new intent sent to the running instance is handled on a fresh ReaderRestoreThread.
            new ReaderRestoreThread(this, intent).start();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
