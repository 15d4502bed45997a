/*
 * Runs as WorkManager work that turns an asynchronous request into a blocking one. doWork issues a
 * request tagged services, waits on a one-count latch, then reads two atomic references. The
 * static helpers set the response and error before counting down. Timeouts, interruptions and most
 * errors return retry; the other paths return success.
 */
package ir.aldezo.client.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ir.tapsell.plus.ApiClient;
import ir.tapsell.plus.ApiResultCallback;
import ir.tapsell.plus.AppSettings;
import ir.tapsell.plus.HttpStatusException;
import ir.tapsell.plus.ServiceAlerts;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceAlarmWorker extends Worker {
        public ServiceAlarmWorker(@NonNull Context c, @NonNull WorkerParameters p) {
                super(c, p);
        }

        /** Writes the API response (or failure) and releases the caller. */
        public static void completeRequest(
                        AtomicReference<JSONObject> resp, AtomicReference<Exception> err,
                        CountDownLatch latch, JSONObject r, Exception e) {
                storeRequestResult(resp, err, latch, r, e);
        }

        /** Stores the callback's response and error, then counts the latch down. */
        private static void storeRequestResult(
                        AtomicReference<JSONObject> resp, AtomicReference<Exception> err,
                        CountDownLatch latch, JSONObject r, Exception e) {
                // Order matters here: counting down first could release doWork before the
                // references hold the result.
                resp.set(r); err.set(e); latch.countDown();
        }

        @NonNull
        @Override
        public Result doWork() {
            Context c = getApplicationContext();
            String token = AppSettings.getString(c, "api_token", "");
            // With no stored api_token value there is nothing to fetch, so the work ends as
            // success rather than retrying.
            if (token.isEmpty()) return Result.success();

            // Use CountDownLatch to wait for async callback synchronously.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<JSONObject> resp = new AtomicReference<>();
            AtomicReference<Exception> err = new AtomicReference<>();

            ApiClient.request(c, new ApiResultCallback(resp, 4, err, latch), "services", null);
            boolean completed = false;
            try {
                // await returns false when 28 seconds pass with no countdown; that case retries
                // below.
                completed = latch.await(28, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so code further
                // up the stack can still see it.
                Thread.currentThread().interrupt();
                return Result.retry();
            }

            if (!completed) return Result.retry();

            if (err.get() != null) {
                if (err.get() instanceof HttpStatusException) {
                    HttpStatusException statusError = (HttpStatusException) err.get();
                    // An HTTP 401 signs out and ends as success instead of retrying; any other
                    // error retries.
                    if (statusError.status == 401) {
                        AppSettings.signOut(c);
                        return Result.success();
                    }
                }
                return Result.retry();
            }
            JSONObject r = resp.get();
            // A null response, or one with no services array, skips ServiceAlerts.update and still
            // reports success.
            JSONArray arr = r != null ? r.optJSONArray("services") : null;
            if (arr != null) ServiceAlerts.update(c, arr);
            return Result.success();
        }
}
