/*
 * Builds the connection sharing channel and sets up the quiet, ongoing connection channel.
 */
package ir.tapsell.plus;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class W3 {
    private W3() {
    }

    public static NotificationChannel g() {
        NotificationChannel channel = new NotificationChannel("gdp_share", "اشتراک اتصال", NotificationManager.IMPORTANCE_LOW);
        p(channel);
        return channel;
    }

    public static void p(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
    }
}
