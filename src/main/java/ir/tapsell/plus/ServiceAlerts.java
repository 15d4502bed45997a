/*
 * Keeps the account's services and posts an alert for each one that has expired or expires within
 * three days.
 */
package ir.tapsell.plus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import ir.aldezo.client.R;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceAlerts {
    /**
     * 3 days is 259,200,000 ms; only services expiring within this window of now are alerted.
     */
    private static final long ALERT_WINDOW_MS = TimeUnit.DAYS.toMillis(3);

    private ServiceAlerts() {
    }

    public static void update(Context context, JSONArray services) {
        // The whole list is stored before filtering, so services without a readable expiry are
        // kept too.
        AppSettings.putJsonArray(context, "services", services);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service == null) continue;
            long expiresAt;
            try {
                // A missing expires_at becomes "", and Instant.parse then throws
                // DateTimeParseException, a RuntimeException, so that service is skipped.
                expiresAt = Instant.parse(service.optString("expires_at", "")).toEpochMilli();
            } catch (RuntimeException unparsable) {
                continue;
            }
            if (expiresAt - now > ALERT_WINDOW_MS) continue;
            String name = service.optString("name", "");
            String text = expiresAt <= now
                    ? "سرویس " + name + " منقضی شده است"
                    : "سرویس " + name + " تا " + (1 + TimeUnit.MILLISECONDS.toDays(expiresAt - now)) + " روز دیگر منقضی می\u200cشود";
            Notification alert = new NotificationCompat.Builder(context, NotificationChannels.ALERTS_CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_game)
                    .setContentTitle(name)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build();
            // The notification id depends on list position, so each update replaces the earlier
            // alert at the same index.
            manager.notify(5000 + i, alert);
        }
    }
}
