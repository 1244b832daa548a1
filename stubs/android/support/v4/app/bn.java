package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Stand-in for the support library's notification builder (shrunk name), handing on to the
 * platform Notification.Builder.
 */
public class bn {

    private final Notification.Builder builder;

    public bn(Context context) {
        builder = new Notification.Builder(context);
    }

    /** Small icon. */
    public bn a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Content intent. */
    public bn a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Ongoing. */
    public bn a(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** Auto cancel. */
    public bn b(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** Title. */
    public bn a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Text. */
    public bn b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Defaults (sound, vibration, lights). */
    public bn b(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** Big text style. */
    public bn a(bm style) {
        builder.setStyle(style.style);
        return this;
    }

    /** Custom content view. */
    public bn a(RemoteViews views) {
        builder.setContent(views);
        return this;
    }

    /** Action button. */
    public bn a(int icon, CharSequence title, PendingIntent intent) {
        builder.addAction(icon, title, intent);
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        return builder.build();
    }
}
