/*
 * Telephony listener that counts call-state changes in callCount and reports each change twice. A
 * timestamped line built from CallProbe.callStateName goes to the logger's onLine, and a
 * shorter line without a time goes to the Android log.
 */
package com.seltera.sentinel;

import android.telephony.TelephonyCallback;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    final AtomicInteger callCount = new AtomicInteger();
    private final ResultCallback5 logger;

    CallStateCallback(ResultCallback5 logger) {
        this.logger = logger;
    }

    @Override public void onCallStateChanged(int state) {
        callCount.incrementAndGet();
        // The HH:mm:ss stamp uses the device's default time zone.
        String message = "  [CallState] " + CallProbe.callStateName(state) + "\u3000@" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logger.onLine(message);
        Log.i("CallProbe", "[CallState] " + CallProbe.callStateName(state));
    }
}
