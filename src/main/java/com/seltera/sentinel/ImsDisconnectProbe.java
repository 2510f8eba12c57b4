/*
 * Listens for IMS call disconnect causes, counts every callback and sends each cause with a
 * wall-clock time through the sink's onLine and the log.
 */
package com.seltera.sentinel;

import android.telephony.TelephonyCallback;
import android.telephony.ims.ImsReasonInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** IMS 通话断开时，把断开原因连同时间记一行。 */
final class ImsDisconnectProbe extends TelephonyCallback
        implements TelephonyCallback.ImsCallDisconnectCauseListener {
    /**
     * Incremented on every callback, before anything is reported.
     */
    final AtomicInteger callCount = new AtomicInteger();
    private final ResultCallback5 sink;
    ImsDisconnectProbe(ResultCallback5 sink) {
        this.sink = sink;
    }

    @Override
    public void onImsCallDisconnectCauseChanged(ImsReasonInfo reason) {
        callCount.incrementAndGet();
        // A new formatter is made per call, so no formatter instance is shared between callbacks.
        String line = "  [ImsReason] " + CallProbe.describeImsReason(reason)
                + "　@" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        sink.onLine(line);
        Log.i("CallProbe", line);
    }
}
