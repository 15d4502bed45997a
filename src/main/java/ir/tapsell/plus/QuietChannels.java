/*
 * Builds the connection sharing channel and sets up the quiet, ongoing connection channel.
 */
package ir.tapsell.plus;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class QuietChannels {
    private QuietChannels() {
    }

    public static NotificationChannel sharing() {
        NotificationChannel channel = new NotificationChannel("gdp_share", "اشتراک اتصال", NotificationManager.IMPORTANCE_LOW);
        makeQuiet(channel);
        return channel;
    }

    public static void makeQuiet(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
    }
}
