/*
 * Runs ServiceAlarmWorker through WorkManager against the local API server. Each test writes the
 * accounts data into a temporary file, and the server rereads it on every request, so a test can
 * change the answers between runs. The tests check four results: services are saved, one
 * notification is posted for the service expiring in two days but none for the one in thirty, a
 * 401 clears the token yet the work still succeeds, and a server error leaves the work enqueued
 * for a retry with the token kept.
 */
package ir.aldezo.client.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import api.ApiServer;
import com.sun.net.httpserver.HttpServer;
import ir.tapsell.plus.AppSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.aldezo.client.Await;

@RunWith(RobolectricTestRunner.class)
public class ServiceAlarmWorkerTest {
    private Application app;
    private File data;
    private HttpServer api;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own file, but deleteOnExit removes it only when the JVM ends, not
        // after the test.
        data = File.createTempFile("accounts", ".json");
        data.deleteOnExit();
        api = ApiServer.start(data.getPath(), 18080);
    }

    @After
    public void stop() {
        api.stop(0);
    }

    private void writeData(String text) throws Exception {
        Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the worker as WorkManager does and waits until the attempt has ended. */
    private WorkInfo runWorker() throws Exception {
        // Building a new request on each call gives every run its own id, so the lookup below
        // never sees an earlier run.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(ServiceAlarmWorker.class);
        UUID id = request.getId();
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        Await.until(() -> {
            try {
                // get() blocks on WorkManager's future, and its checked exceptions are rethrown as
                // an AssertionError so the lambda can throw them.
                info[0] = WorkManager.getInstance(app).getWorkInfoById(id).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // && binds tighter than ||. The wait ends when the work has finished, or when it ran
            // at least once and went back to ENQUEUED, which is how a retry shows. A request that
            // has not run yet is ENQUEUED with 0 attempts and keeps the wait going.
            return info[0].getState().isFinished() || info[0].getRunAttemptCount() > 0
                    && info[0].getState() == WorkInfo.State.ENQUEUED;
        });
        return info[0];
    }

    @Test
    public void signedInWorkKeepsServicesAndAlertsForTheExpiringOne() throws Exception {
        // Instant.toString gives ISO-8601 text, so the expiry dates are relative to now: one in 30
        // days and one in 2 days.
        writeData("{\"accounts\":[{\"email\":\"a@b.c\",\"password\":\"p\",\"token\":\"t1\",\"services\":["
                + "{\"name\":\"Far\",\"expires_at\":\"" + Instant.now().plus(30, ChronoUnit.DAYS) + "\"},"
                + "{\"name\":\"Soon\",\"expires_at\":\"" + Instant.now().plus(2, ChronoUnit.DAYS) + "\"}]}]}");
        AppSettings.putString(app, "api_token", "t1");
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        // Both services are stored whatever their expiry.
        assertEquals(2, new org.json.JSONArray(AppSettings.getString(app, "services", "[]")).length());
        List<Notification> alerts = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one alert means only the two-day service counts as expiring.
        assertEquals(1, alerts.size());
        assertEquals("Soon", shadowOf(alerts.get(0)).getContentTitle().toString());
    }

    @Test
    public void unauthorizedSignsOutAndServerErrorRetries() throws Exception {
        // An empty accounts list matches no token, so /services answers 401.
        writeData("{\"accounts\":[]}");
        AppSettings.putString(app, "api_token", "stale");
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        assertEquals("", AppSettings.getString(app, "api_token", ""));

        // Text that does not parse makes the server answer 500 instead of 401.
        writeData("not json");
        AppSettings.putString(app, "api_token", "t1");
        WorkInfo retried = runWorker();
        // ENQUEUED after a run means the worker asked for a retry.
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals("t1", AppSettings.getString(app, "api_token", ""));
    }
}
