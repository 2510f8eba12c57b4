/*
 * Telephony listener that counts disconnect-cause reports in callCount. It writes each report,
 * with a local HH:mm:ss time, to the logger's onLine and to the Android log.
 */
package com.seltera.sentinel;

import android.telephony.TelephonyCallback;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class DisconnectCauseCallback extends TelephonyCallback
        implements TelephonyCallback.CallDisconnectCauseListener {
    final AtomicInteger callCount = new AtomicInteger();
    private final ResultCallback5 logger;

    DisconnectCauseCallback(ResultCallback5 logger) {
        this.logger = logger;
    }

    @Override public void onCallDisconnectCauseChanged(int cause, int preciseCause) {
        callCount.incrementAndGet();
        // The cause passes through the disconnect-cause formatter; the precise cause uses a
        // different code table, so it prints as its raw value.
        String message = "  [DisconnectCause] \u539f\u56e0=" + CallProbe.formatDisconnectCause(cause) +
            "\u3000\u7cbe\u786e\u539f\u56e0=" + preciseCause +
            "\u3000@" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logger.onLine(message);
        Log.i("CallProbe", message);
    }
}
