/*
 * Carries the detected activities and their detection time across processes in its own parcel
 * layout: the time, the count, then a type and a confidence for each activity, which
 * createFromParcel reads back in that same order.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' recognition result: the probable activities, most likely
 * first, and the time they were detected.
 */
public class ActivityRecognitionResult implements Parcelable {

    static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time) {
        this.probableActivities = probableActivities;
        this.time = time;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return intent.getParcelableExtra(EXTRA);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity most = probableActivities.get(0);
        for (DetectedActivity activity : probableActivities) {
            if (activity.getConfidence() > most.getConfidence()) {
                most = activity;
            }
        }
        return most;
    }

    /** The confidence of the given activity type, 0 when it was not detected. */
    public int getActivityConfidence(int type) {
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == type) {
                return activity.getConfidence();
            }
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(time);
        out.writeInt(probableActivities.size());
        for (DetectedActivity activity : probableActivities) {
            out.writeInt(activity.getType());
            out.writeInt(activity.getConfidence());
        }
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            long time = in.readLong();
            int count = in.readInt();
            List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
            for (int i = 0; i < count; i++) {
                activities.add(new DetectedActivity(in.readInt(), in.readInt()));
            }
            return new ActivityRecognitionResult(activities, time);
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
