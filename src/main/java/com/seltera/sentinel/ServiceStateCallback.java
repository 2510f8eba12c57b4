/*
 * Counts ServiceState callbacks from TelephonyCallback and logs only the first two through the
 * logger's onLine as comparison lines.
 */
package com.seltera.sentinel;

import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;

import java.util.concurrent.atomic.AtomicInteger;

final class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
    /**
     * An atomic counter, so reads from other threads see every increment.
     */
    final AtomicInteger counter = new AtomicInteger();

    private final ResultListener logger;

    ServiceStateCallback(ResultListener logger) {
        this.logger = logger;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        int count = counter.incrementAndGet();
        if (count <= 2) {
            logger.onLine("  [对照] ServiceState 回调第 " + count + " 次");
        }
    }
}
