/*
 * The account API callback that hands a result back to a caller waiting on a latch; kind 4 serves
 * ServiceAlarmWorker.
 */
package ir.tapsell.plus;

import ir.aldezo.client.util.ServiceAlarmWorker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * Lets a background caller block on the latch until ApiClient answers. The caller keeps the same
 * references and reads response and error once the latch opens.
 */
public final class ApiResultCallback implements BiConsumer<JSONObject, Exception> {
    public final AtomicReference<JSONObject> response;
    public final int kind;
    public final AtomicReference<Exception> error;
    public final CountDownLatch latch;

    public ApiResultCallback(AtomicReference<JSONObject> response, int kind, AtomicReference<Exception> error,
            CountDownLatch latch) {
        this.response = response;
        this.kind = kind;
        this.error = error;
        this.latch = latch;
    }

    @Override
    public void accept(JSONObject response, Exception error) {
        // Only kind 4 passes the answer on; with any other kind the result is dropped here.
        if (kind == 4) ServiceAlarmWorker.completeRequest(this.response, this.error, latch, response, error);
    }
}
