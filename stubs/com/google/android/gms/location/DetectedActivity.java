/*
 * Holds a type and its confidence; toString names only four types and prints any other, such as
 * the library's STILL, as TYPE_ plus its number.
 */
package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' detected activity: a type and its confidence (0..100).
 */
public class DetectedActivity {

    public static final int IN_VEHICLE = 0;
    public static final int ON_FOOT = 2;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        String name;
        switch (type) {
            case IN_VEHICLE:
                name = "IN_VEHICLE";
                break;
            case ON_FOOT:
                name = "ON_FOOT";
                break;
            case WALKING:
                name = "WALKING";
                break;
            case RUNNING:
                name = "RUNNING";
                break;
            default:
                name = "TYPE_" + type;
        }
        return "DetectedActivity [type=" + name + ", confidence=" + confidence + "]";
    }
}
