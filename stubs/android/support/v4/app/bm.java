package android.support.v4.app;

import android.app.Notification;

/**
 * Stand-in for the support library's big text notification style (shrunk name), handing on to
 * the platform Notification.BigTextStyle.
 */
public class bm {

    final Notification.BigTextStyle style = new Notification.BigTextStyle();

    /** Big text. */
    public bm a(CharSequence text) {
        style.bigText(text);
        return this;
    }
}
