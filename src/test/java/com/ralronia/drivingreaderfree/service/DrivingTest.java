/*
 * Tests how ActivityService turns activity-recognition results into driving, cooldown and
 * manual-stop flags in main_prefs and into the driving notification. Results reach the app through
 * its own PendingIntent via the recognition fake, 30 s of looper time apart, so the timing rules
 * run on the looper clock. Each test starts enabled with sensitivity 0 and no recognition requests
 * left over.
 */
package com.ralronia.drivingreaderfree.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.ralronia.drivingreaderfree.R;
import com.ralronia.drivingreaderfree.activity.ActivityLogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** App classes are instrumented so that their clock is the looper's, which the tests move on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralronia.drivingreaderfree")
public class DrivingTest {

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("enabled", true).putInt("sensitivity", 0).commit();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Emptied so a registration from an earlier test isn't counted by the size check in
        // serviceRequestsUpdatesAndRemovesThem.
        ActivityRecognition.ActivityRecognitionApi.getRequests().clear();
    }

    private ServiceController<ActivityService> startService() {
        // Only create() is run; that alone registers for updates and removes a stale driving flag.
        ServiceController<ActivityService> service =
                Robolectric.buildService(ActivityService.class, new Intent(app, ActivityService.class)).create();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The phone's side: one recognition result, 30 s after the last, through the app's PendingIntent. */
    private void recognize(int... typesAndConfidences) throws Exception {
        // Advancing the clock first keeps consecutive results 30 s apart, the interval the service
        // requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
        // Arguments come in pairs of activity type and confidence, so an odd count reads past the
        // end of the array.
        for (int i = 0; i < typesAndConfidences.length; i += 2) {
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        }
        ActivityRecognition.ActivityRecognitionApi.deliver(app,
                new ActivityRecognitionResult(activities, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drive(int confidence) throws Exception {
        // Three results in a row are what switches driving on.
        for (int i = 0; i < 3; i++) {
            recognize(DetectedActivity.IN_VEHICLE, confidence);
        }
    }

    private Notification driving() {
        return shadowOf(notifications).getNotification(1234);
    }

    @Test
    public void serviceRequestsUpdatesAndRemovesThem() {
        // A stale driving flag is set here to show that creating the service removes it.
        prefs.edit().putBoolean("driving", true).commit();
        ServiceController<ActivityService> service = startService();

        assertFalse(prefs.contains("driving"));
        Map<PendingIntent, Long> requests = ActivityRecognition.ActivityRecognitionApi.getRequests();
        assertEquals(1, requests.size());
        PendingIntent pendingIntent = requests.keySet().iterator().next();
        // One request at a 30000 ms interval, through a PendingIntent whose action is
        // ACTIVITY_UPDATE.
        assertEquals(30000L, (long) requests.get(pendingIntent));
        assertEquals("com.ralronia.drivingreaderfree.ACTIVITY_UPDATE",
                shadowOf(pendingIntent).getSavedIntent().getAction());

        // Posts the driving notification so the destroy below can be seen to remove it along with
        // the request.
        ActivityService.updateDrivingState(app, true, null);
        service.destroy();

        assertTrue(requests.isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void threeDrivingResultsStartDrivingThenCooldownThenOnFootEndsIt() throws Exception {
        startService();
        // Two results at 90 are not enough; the third turns driving on and posts notification 1234
        // with a finished-driving action.
        recognize(DetectedActivity.IN_VEHICLE, 90);
        recognize(DetectedActivity.IN_VEHICLE, 90);
        assertFalse(prefs.getBoolean("driving", false));

        recognize(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(prefs.getBoolean("driving", false));
        Notification notification = driving();
        assertEquals("Driving Reader", shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.ready_to_read_new_messages), shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.finished_driving), notification.actions[0].title);
        assertEquals("com.ralronia.drivingreaderfree.MANUAL_STOP",
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        // A vehicle result at 40 moves from driving to cooldown and keeps the notification; an
        // on-foot result ends cooldown and cancels it.
        recognize(DetectedActivity.IN_VEHICLE, 40);
        assertTrue(prefs.getBoolean("cooldown", false));
        assertFalse(prefs.getBoolean("driving", true));
        assertTrue(driving() != null);

        recognize(DetectedActivity.ON_FOOT, 80);
        assertFalse(prefs.getBoolean("cooldown", true));
        assertNull(driving());
    }

    @Test
    public void drivingNeedsTheSensitivityThresholdAndThreeResultsWithinThreeMinutes() throws Exception {
        startService();
        // At sensitivity 0, three results at 85 don't start driving; at sensitivity 1, the next
        // result at 85 starts it, counting the earlier ones.
        drive(85);
        assertFalse(prefs.getBoolean("driving", false));

        prefs.edit().putInt("sensitivity", 1).commit();
        recognize(DetectedActivity.IN_VEHICLE, 85);
        assertTrue(prefs.getBoolean("driving", false));

        // A fresh service then checks the window: after three idle minutes following the first
        // result, three results no longer start driving.
        startService();
        recognize(DetectedActivity.IN_VEHICLE, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        recognize(DetectedActivity.IN_VEHICLE, 90);
        recognize(DetectedActivity.IN_VEHICLE, 90);
        assertFalse(prefs.getBoolean("driving", false));
    }

    @Test
    public void cooldownLastsTheTrafficSettingsMinutes() throws Exception {
        // With traffic 2, cooldown is still on 5.5 minutes after it began; with traffic 0, the
        // next low result ends it and cancels the notification.
        prefs.edit().putInt("traffic", 2).commit();
        startService();
        drive(95);
        recognize(DetectedActivity.IN_VEHICLE, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        recognize(DetectedActivity.IN_VEHICLE, 10);
        assertTrue(prefs.getBoolean("cooldown", false));

        prefs.edit().putInt("traffic", 0).commit();
        recognize(DetectedActivity.IN_VEHICLE, 10);
        assertFalse(prefs.getBoolean("cooldown", true));
        assertNull(driving());
    }

    @Test
    public void manualStopIgnoresDrivingUntilOnFoot() throws Exception {
        startService();
        drive(90);
        // Cleared so that the next started service seen is the one the stop action causes.
        shadowOf(app).clearStartedServices();

        // Sending the action's PendingIntent works like tapping finished driving: it sets
        // driving_manual_stop, clears all notifications and starts ActivityService.
        driving().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("driving_manual_stop", false));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(ActivityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // While manually stopped, driving results post no notification; a walking result clears
        // the flag and driving works again.
        drive(90);
        assertNull(driving());

        recognize(DetectedActivity.WALKING, 90);
        assertFalse(prefs.getBoolean("driving_manual_stop", true));
        drive(90);
        assertTrue(driving() != null);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenEnabled() {
        // Boot with enabled true starts ActivityService; with enabled false nothing is started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("enabled", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eventLogShowsEachResult() throws Exception {
        // Opened before any result, the log screen lists the top activity and then every detected
        // activity, in order, for each delivered result.
        ActivityLogActivity log = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        startService();
        recognize(DetectedActivity.IN_VEHICLE, 60, DetectedActivity.WALKING, 30);

        String text = ((TextView) log.findViewById(R.id.tv_activity)).getText().toString();
        assertTrue(text, text.startsWith("Top Activity:\nDetectedActivity [type=IN_VEHICLE, confidence=60]\n"));
        assertTrue(text, text.endsWith("All Activities\nDetectedActivity [type=IN_VEHICLE, confidence=60]\n"
                + "DetectedActivity [type=WALKING, confidence=30]\n"));
    }
}
