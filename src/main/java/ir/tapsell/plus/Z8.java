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

public final class Z8 implements BiConsumer<JSONObject, Exception> {
    public final AtomicReference<JSONObject> a;
    public final int b;
    public final AtomicReference<Exception> c;
    public final CountDownLatch d;

    public Z8(AtomicReference<JSONObject> a, int b, AtomicReference<Exception> c, CountDownLatch d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public void accept(JSONObject response, Exception error) {
        if (b == 4) ServiceAlarmWorker.completeRequest(a, c, d, response, error);
    }
}
