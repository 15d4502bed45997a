/*
 * Prepares process-wide state when the app starts. It applies the stored language as the default
 * and AppCompat locale and records that it did so. On API 26 and above it creates the connection
 * and alert notification channels. It also schedules a unique six-hour ServiceAlarmWorker job that
 * runs only while a network is connected.
 */
package ir.aldezo.client;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import ir.aldezo.client.util.ServiceAlarmWorker;
import ir.tapsell.plus.AppSettings;
import ir.tapsell.plus.NotificationChannels;
import ir.tapsell.plus.QuietChannels;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GameDNSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "gdp_private_state", Context.MODE_PRIVATE);
        String lang;
        String stored = prefs.getString("language", "");
        // A blank or whitespace-only value becomes the empty tag; any other value is trimmed, so "
        // fa " becomes "fa".
        if ("".equalsIgnoreCase(stored == null ? "" : stored.trim())) {
            lang = "";
        } else {
            lang = stored.trim();
        }
        // Writes back only when trimming changed the stored value, so an unchanged preference
        // causes no write.
        if (!lang.equals(stored)) {
            AppSettings.putString(this, "language", lang);
        }
        // An empty tag gives the root locale, and forLanguageTags("") gives an empty list, which
        // AppCompat treats as following the system locales.
        Locale.setDefault(new Locale(lang));
        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(lang));
        AppSettings.putBoolean(this, "language_applied", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel connectionChannel = NotificationChannels.connection();
                // The connection channel is made quiet before it is registered, because an app
                // cannot change a channel's sound or importance after creating it.
                QuietChannels.makeQuiet(connectionChannel);
                NotificationChannel alertsChannel = NotificationChannels.alerts();
                NotificationChannels.setUpAlerts(alertsChannel);
                nm.createNotificationChannel(connectionChannel);
                nm.createNotificationChannel(alertsChannel);
            }
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                ServiceAlarmWorker.class,
                6L,
                TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already-scheduled job and its timing intact, so running this on every app
        // start does not reset the six-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "aldezo-service-alerts",
                ExistingPeriodicWorkPolicy.KEEP,
                work);
    }
}
