/*
 * Counts every service-state callback but reports only the first two through the sink's onLine,
 * each tagged with its call number.
 */
package com.seltera.sentinel;

import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;

import java.util.concurrent.atomic.AtomicInteger;

/** 对照用：ServiceState 回调，只记前两次。 */
final class ServiceStateProbe extends TelephonyCallback
        implements TelephonyCallback.ServiceStateListener {
    final AtomicInteger callCount = new AtomicInteger();
    private final ResultCallback5 sink;
    ServiceStateProbe(ResultCallback5 sink) {
        this.sink = sink;
    }

    @Override
    public void onServiceStateChanged(ServiceState ss) {
        // The count keeps growing after the second call; only reporting stops.
        int c = callCount.incrementAndGet();
        if (c <= 2) sink.onLine("  [对照] ServiceState 回调第 " + c + " 次");
    }
}
