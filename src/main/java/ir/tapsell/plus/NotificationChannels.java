/*
 * Builds the notification channels for the VPN connection and for service alerts.
 */
package ir.tapsell.plus;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {
    public static final String ALERTS_CHANNEL = "gdp_alerts";

    private NotificationChannels() {
    }

    public static NotificationChannel connection() {
        return new NotificationChannel("gdp_connection", "اتصال", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel alerts() {
        return new NotificationChannel(ALERTS_CHANNEL, "هشدار سرویس", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Sets up the alerts channel: it shows a badge and lights up for an expiring service. */
    public static void setUpAlerts(NotificationChannel channel) {
        channel.setShowBadge(true);
        channel.enableLights(true);
    }
}
