package ir.aldezo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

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
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("aldezo-service-alerts").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
