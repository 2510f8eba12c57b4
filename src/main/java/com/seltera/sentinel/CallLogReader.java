/*
 * Reads the phone's call log (the CallLog provider) for call diagnosis: newest rows first, DATE in
 * ms and DURATION in seconds; rows without a talk time were not calls and are only counted.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

final class CallLogReader {
    private CallLogReader() {}

    static boolean canReadCallLog(Context context) {
        try {
            return context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Scans at most maxRows rows and keeps at most maxCalls calls. */
    static RouteSession queryCallLog(Context context, int maxRows, int maxCalls) {
        RouteSession out = new RouteSession();
        if (!canReadCallLog(context)) return out;
        out.readOk = true;
        String[] cols = {CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, cols, null, null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            if (c == null) {
                out.errors.add("通话记录查询返回 null");
                return out;
            }
            while (out.rank < maxRows && c.moveToNext()) {
                out.rank++;
                long durSec = c.getLong(2);
                if (durSec <= 0) continue;
                out.level++;
                if (out.calls.size() >= maxCalls) continue;
                LogEntry e = new LogEntry();
                e.firstSeen = c.getLong(0);
                e.timeMillis = c.getLong(1);
                e.durationMs = durSec * 1000L;
                out.calls.add(e);
            }
        } catch (Throwable t) {
            out.errors.add("读通话记录出错：" + t);
        } finally {
            if (c != null) c.close();
        }
        return out;
    }
}
