/*
 * Runs as a sticky started service. When the enabled preference is set, it connects to Google Play
 * services activity recognition and requests an update every 30 seconds, delivered as
 * ACTIVITY_UPDATE broadcasts. Its static updateDrivingState turns each interpreted result into the
 * driving, cooldown, last_driving and driving_manual_stop keys of main_prefs, which
 * MessageReceiver reads. It also shows or cancels the ongoing driving notification to match.
 * onCreate resets those keys and builds the client, while onDestroy and onLowMemory remove the
 * update request. The remaining static helpers read and write the audio, sensitivity, traffic and
 * trial settings.
 */
package com.ralronia.drivingreaderfree.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.logging.AppLog;
import com.ralronia.drivingreaderfree.activity.MainActivity;
import com.ralronia.drivingreaderfree.receiver.UserActivityReceiver;

import java.util.HashMap;
import java.util.Map;

public class ActivityService extends Service implements
        ConnectionCallbacks,
        OnConnectionFailedListener {

    //timeout, 3 minutes in milliseconds
    private static final int THREE_MINUTES_NORMAL = 60000 * 3;
    //timeout, 5 minutes in milliseconds
    private static final int FIVE_MINUTES_FAST = 60000 * 5;
    //timeout, 7 minutes in milliseconds
    private static final int SEVEN_MINUTES_SLOWFAST = 60000 * 7;

    /**
     * Built in connectGoogleApi only from an enabled onCreate, so it stays null otherwise; every
     * use checks it for null first.
     */
    private GoogleApiClient googleApiClient;
    /**
     * removeActivityUpdates needs the same PendingIntent that was given to requestActivityUpdates,
     * so it is kept here for stopActivityUpdates.
     */
    private PendingIntent pendingIntent;

    /**
     * Static so that the static cancelNotification can reach it. It is set in onCreate when
     * enabled and by each enabled driving update, so a process where onCreate did not run still
     * cancels.
     */
    private static NotificationManager notificationManager;

    public ActivityService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConnected(Bundle bundle) {
        AppLog.debug(" connected to activity services...");

        //request raw google activity recognition updates
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // Updates are requested every 30000 ms, and pendingIntent fires as a broadcast for
            // each result.
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                    googleApiClient,
                    30000,
                    pendingIntent);
        } else {
            AppLog.error("Google client null or disconnected, skip activity request call");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (googleApiClient != null) {
            // Reconnecting leads to onConnected again, which renews the update request.
            googleApiClient.connect();
        }
    }

    @Override
    public void onCreate() {
        AppLog.debug(" starting activity service...");

        SharedPreferences prefs = getSharedPreferences("main_prefs", MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);

        // When disabled nothing is built, so googleApiClient and pendingIntent stay null; the null
        // checks in the other lifecycle methods allow for this.
        if (enabled) {
            // Clearing these keys and the receiver's queue makes each new service instance start
            // not driving, without cooldown or manual stop. It then needs three fresh strong
            // readings before driving is reported.
            prefs.edit().remove("driving").apply();
            prefs.edit().remove("last_driving").apply();
            prefs.edit().remove("driving_manual_stop").apply();
            prefs.edit().remove("cooldown").apply();

            UserActivityReceiver.clearRecentEvents();

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            //raw activity update intent
            Intent i = new Intent("com.ralronia.drivingreaderfree.ACTIVITY_UPDATE");
            // Request code 4321 with FLAG_UPDATE_CURRENT keeps a single system PendingIntent for
            // this action, refreshing it if it already exists.
            pendingIntent = PendingIntent.getBroadcast(this, 4321, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // connect is asynchronous; onConnected or onConnectionFailed reports the outcome.
            connectGoogleApi();

            super.onCreate();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.verbose("onStartCommand() called with: " + "intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        // keep running until explicitly stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Connect to the Google Api
     */
    private void connectGoogleApi() {
        googleApiClient = new GoogleApiClient.Builder(getBaseContext())
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleApiClient.connect();
    }

    /**
     * True when running, on foot or walking reaches 75 percent confidence; used to end a manual
     * stop or a cooldown early.
     */
    private static boolean isOnFoot(ActivityRecognitionResult result) {
        return result.getActivityConfidence(DetectedActivity.RUNNING) >= 75
                || result.getActivityConfidence(DetectedActivity.ON_FOOT) >= 75
                || result.getActivityConfidence(DetectedActivity.WALKING) >= 75;

    }

    /**
     * Merges one interpreted reading into main_prefs: isDriving is true for a confirmed driving
     * reading and false for a weak one. A manual stop overrides everything until an on-foot
     * reading clears it. Otherwise the stored driving flag, the last driving time and the cooldown
     * decide the new cooldown, and both flags are written back. The ongoing notification is shown
     * while driving or cooling down and cancelled otherwise. Nothing happens when the app is
     * disabled.
     */
    public static void updateDrivingState(Context context, boolean isDriving,
                                          ActivityRecognitionResult result) {

        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);

        if (enabled) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean isDrivingNow = prefs.getBoolean("driving", false);
            boolean isDrivingStopped = prefs.getBoolean("driving_manual_stop", false);
            // -1 means no driving time has been recorded yet, which keeps both timed cooldown
            // checks from firing.
            long lastDriving = prefs.getLong("last_driving", -1);
            boolean isDrivingCooldown = prefs.getBoolean("cooldown", false);

            Map<String, String> metadata = new HashMap<String, String>();

            //if the user engaged the manual stop it disables all other calculations until
            //the user is "on foot", then we can resume driving state.
            if (isDrivingStopped) {
                if (isOnFoot(result)) {
                    AppLog.verbose("MANUAL STOP AND FOOT ACTIVITY: leaving manual stop mode and resetting driving state");
                    //if currently walking, unset manual
                    metadata.put("manual_stop", "on foot, allow resume to driving");

                    // Clearing the stored flag and every local state makes the rest of this call
                    // write not driving and no cooldown, and cancel the notification.
                    setManualStop(context, false);
                    isDrivingStopped = false;
                    isDrivingNow = false;
                    isDriving = false;
                    isDrivingCooldown = false;
                } else {
                    AppLog.verbose("MANUAL STOP... shortcut this event and return");
                    // We're not on foot
                    cancelNotification();

                    metadata.put("manual_stop", "manual stop engaged");
                    FlurryAgent.logEvent("Interpret_Activity", metadata);
                    return;
                }
            }

            AppLog.debug(" . prevdriv: " + isDrivingNow);
            AppLog.debug(" . driving: " + isDriving);
            AppLog.debug(" . delta: " + (System.currentTimeMillis() - lastDriving));

            //just stopped driving and last driving time is within the cooldown window
            if (isDrivingNow && !isDriving && lastDriving != -1 && System.currentTimeMillis() - lastDriving < getCooldownMillis(context)) {
                AppLog.debug("enable cooldown");
                isDrivingCooldown = true;
            } else if (isDrivingCooldown && isOnFoot(result)) {
                AppLog.debug("user is walking, shortcut cooldown - disable cooldown");
                metadata.put("disable cooldown", "shortcut - on foot");
                isDrivingCooldown = false;
            } else if (isDrivingCooldown && !isDriving && lastDriving != -1 && System.currentTimeMillis() - lastDriving > getCooldownMillis(context)) {
                AppLog.debug("disable cooldown");
                metadata.put("disable cooldown", "shortcut - configured: " + getCooldownMillis(context));
                isDrivingCooldown = false;
            } else if (isDriving) {
                metadata.put("disable cooldown", "shortcut - returned to driving");
                isDrivingCooldown = false;
            }

            //reset driving timestamp if driving
            if (isDriving) {
                // The timestamp only moves on confirmed driving, so the cooldown is measured from
                // the last confirmed reading.
                prefs.edit().putLong("last_driving", System.currentTimeMillis()).apply();
            }

            //always record driving state
            prefs.edit().putBoolean("driving", isDriving).apply();

            //always record cooldown state
            prefs.edit().putBoolean("cooldown", isDrivingCooldown).apply();

            //local behavior based on driving or driving cooldown state for assisted launch
            if (!isDriving && !isDrivingCooldown) {
                AppLog.debug(" removing foreground");
                cancelNotification();
            } else {
                AppLog.debug(" starting foreground - coolingDown: " + isDrivingCooldown);

                // Built on every driving or cooldown update, so the content and stop intents are
                // recreated each time.
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent main_driving_intent = new Intent(context, MainActivity.class);
                main_driving_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_CANCEL_CURRENT with the fixed request codes 123 and 567 cancels any earlier
                // PendingIntent of the same kind, so only the newest ones work.
                PendingIntent resultDrivePendingIntent = PendingIntent.getActivity(context, 123, main_driving_intent, PendingIntent.FLAG_CANCEL_CURRENT);

                Intent main_notstop_intent = new Intent("com.ralronia.drivingreaderfree.MANUAL_STOP");
                // The stop button sends the MANUAL_STOP action as a broadcast rather than opening
                // a screen.
                PendingIntent resultStopPendingIntent = PendingIntent.getBroadcast(context, 567, main_notstop_intent, PendingIntent.FLAG_CANCEL_CURRENT);

                //driving notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify_driving)
                        .setContentIntent(resultDrivePendingIntent)
                        .setOngoing(true)
                        .setContentTitle(context.getResources().getString(R.string.app_name));


                // From API 14 the stop control is a standard notification action shown under the
                // text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder.setContentText(context.getString(R.string.ready_to_read_new_messages));
                    builder.addAction(R.drawable.ic_action_finish,
                            context.getString(R.string.finished_driving),
                            resultStopPendingIntent);
                }
                //older platforms use a custom view with a stop button
                else {
                    RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_driving);
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
                    remoteView.setTextViewText(R.id.text, context.getString(R.string.ready_to_read_new_messages));
                    remoteView.setOnClickPendingIntent(R.id.button, resultStopPendingIntent);
                    builder.setContent(remoteView);
                }

                // The fixed id 1234 makes each update replace the same ongoing notification
                // instead of adding another.
                nm.notify(1234, builder.build());
            }

            // Entries come from ending a cooldown, from a driving reading, or from leaving a
            // manual stop. Starting a cooldown or an idle not-driving reading adds none, so
            // nothing is sent for them.
            if (metadata.size() > 0) {
                FlurryAgent.logEvent("Interpret_Activity", metadata);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Low memory only stops the updates and notifications; the client stays connected and the
        // service keeps running.
        stopActivityUpdates();
        super.onLowMemory();
    }

    private void stopActivityUpdates() {
        // Removal needs a connected client and the same pendingIntent that was requested.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                    googleApiClient, pendingIntent);
        }
        cancelNotification();
    }

    @Override
    public void onDestroy() {
        // Updates are removed before disconnect, because the removal requires a connected client.
        stopActivityUpdates();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Removes any ongoing notifications
     */
    public static void cancelNotification() {
        // cancelAll removes every notification from this app, not only id 1234.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLog.error("Connection to google api client failed: " + connectionResult);
    }

    public static void setAudioStream(Context context, int streamType) {
        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike the apply calls used for the driving state.
        prefs.edit().putInt("audio_stream", streamType).commit();
    }

    public static void clearAudioStream(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        prefs.edit().remove("audio_stream").commit();
    }

    public static int getAudioStream(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        // STREAM_SYSTEM is returned when no stream has been stored.
        return prefs.getInt("audio_stream", AudioManager.STREAM_SYSTEM);
    }

    public static void setManualStop(Context context, boolean disabled) {
        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        // True makes updateDrivingState ignore readings until the user is on foot; false lets
        // readings count again.
        prefs.edit().putBoolean("driving_manual_stop", disabled).commit();
    }

    /**
     * Maps the stored sensitivity 0, 1 and 2 to 90, 80 and 70 percent in-vehicle confidence, with
     * 2 as the default; any other stored value yields 75.
     */
    public static int getSensitivityThreshold(Context context) {
        int detectionPercentage = 75;
        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        switch (prefs.getInt("sensitivity", 2)) {
            case 0:
                detectionPercentage = 90;
                break;
            case 1:
                detectionPercentage = 80;
                break;
            case 2:
                detectionPercentage = 70;
                break;
        }

        return detectionPercentage;
    }

    public static boolean isPaid(Context context) {
        // Paid and trial data live in the default preferences, not in main_prefs.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("paid_verified", false);
    }

    public static boolean isActive(Context context) {
        // Active when paid, or while the trial still has messages left.
        return isPaid(context) || !isTrialExpired(context);
    }


    public static boolean isTrialExpired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Expires once the count reaches 10, so counts 0 to 9 are still within the trial.
        return prefs.getInt("trial_message_count", 0) > 9;
    }

    public static void incrementTrialMessageCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int c = prefs.getInt("trial_message_count", 0);
        // Pre-increment stores the new value, so a count of 9 becomes 10 and isTrialExpired turns
        // true with this write.
        prefs.edit().putInt("trial_message_count", ++c).commit();
    }

    public static int getRoutedAudioStream(Context context) {
        int targetStream = getAudioStream(context);

        // All three must hold: the speaker preference is on (default true), the ringer is not
        // silent, and an A2DP device is connected.
        boolean targetBluetoothStream = isSpeakerEnabled(context)
                && !isSilentMode(context)
                && isBluetoothConnected(context);

        //with speakers enabled, ringer not silent and bluetooth connected, route to the ring stream
        if (targetBluetoothStream) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Choosing the ring stream also switches the device speakerphone on, as a side effect
            // of this call.
            am.setSpeakerphoneOn(true);
            targetStream = AudioManager.STREAM_RING;
        }

        return targetStream;
    }

    public static boolean isSilentMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode does not count as silent here, so it still allows routing to the ring
        // stream.
        return am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    public static boolean isSpeakerEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        // Defaults to true when the setting was never saved.
        return prefs.getBoolean("audio_speakers", true);
    }

    /***
     * Get the cooldown time in milliseconds
     *
     * @param context
     * @return milliseconds
     */
    private static int getCooldownMillis(Context context) {
        int cooldown = THREE_MINUTES_NORMAL;
        SharedPreferences pref = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        // Traffic 0, 1 and 2 give 180000, 300000 and 420000 ms. The default of 1 gives 300000, and
        // any other value falls back to 180000.
        switch (pref.getInt("traffic", 1)) {
            case 0:
                cooldown = THREE_MINUTES_NORMAL;
                break;
            case 1:
                cooldown = FIVE_MINUTES_FAST;
                break;
            case 2:
                cooldown = SEVEN_MINUTES_SLOWFAST;
                break;
        }

        return cooldown;
    }

    private static boolean isBluetoothConnected(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // devices without bluetooth have no adapter
        if (adapter == null) {
            return false;
        }
        // Only the A2DP profile counts, so a device connected on other profiles alone reads as not
        // connected.
        int profileConnectionState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
        boolean connected = profileConnectionState == BluetoothAdapter.STATE_CONNECTED;

        AppLog.debug("Bluetooth connection state: " + profileConnectionState);
        AppLog.debug("Connected to bluetooth: " + connected);

        return connected;
    }
}
