/*
 * Robolectric tests of what the application does on start. The first test checks that both
 * notification channels exist and that exactly one service-alerts job is enqueued. The second
 * stores a language and runs onCreate again to see it applied. The application from
 * RuntimeEnvironment has already run onCreate once.
 */
package ir.aldezo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ir.tapsell.plus.AppSettings;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startCreatesChannelsAndEnqueuesServiceAlerts() throws Exception {
        GameDNSApplication app = (GameDNSApplication) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("gdp_connection"));
        assertNotNull(nm.getNotificationChannel("gdp_alerts"));
        // Looked up by unique work name. Exactly one entry means a start enqueues the job once
        // instead of adding duplicates.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("aldezo-service-alerts").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void startAppliesTheStoredLanguage() {
        GameDNSApplication app = (GameDNSApplication) RuntimeEnvironment.getApplication();
        AppSettings.putString(app, "language", "fa");
        // onCreate runs again so the language stored just above is read on this pass. The test
        // then checks that the setting is unchanged and the default locale is now Persian.
        app.onCreate();
        assertEquals("fa", app.getSharedPreferences("gdp_private_state", 0).getString("language", ""));
        assertEquals("fa", Locale.getDefault().getLanguage());
    }
}
