/*
 * Loads data for the call-diagnosis page. It reads the call log, loads signal samples around the
 * calls, diagnoses each call and hands the results to the activity. Diagnoses are cached across
 * runs, keyed by each call's firstSeen. The cache is dropped whenever the signature of the calls
 * plus the cached samples changes. Results are always published and refreshTask is always posted;
 * when the read fails or reports errors, the list is empty.
 */
package com.seltera.sentinel;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class CallDiagLoader implements Runnable {
  final CallDiagActivity activity;
  final long startMillis;

  CallDiagLoader(CallDiagActivity activity, long startMillis) {
    this.activity = activity;
    this.startMillis = startMillis;
  }
  @Override
  public void run() {
    RouteSession call = CallLogReader.queryCallLog(activity.getApplicationContext(), 400, 10);
    List<CollectionStats> fresh = new ArrayList<CollectionStats>();
    int reused = 0;
    if (call.readOk) {
      if (call.errors.isEmpty()) {
        // Sample window around each call: one minute before it starts to one minute after it ends.
        long[] starts = new long[call.calls.size()];
        long[] ends = new long[call.calls.size()];
        for (int i = 0; i < call.calls.size(); i++) {
          starts[i] = call.calls.get(i).timeMillis - 60000;
          ends[i] = call.calls.get(i).timeMillis + call.calls.get(i).durationMs + 60000;
        }
        if (call.calls.size() > 0) {
          SampleLoader.loadSamples(activity.getApplicationContext(), starts, ends);
        }
        // A changed signature means cached diagnoses may be stale, so the whole cache is cleared
        // and the new signature stored.
        String sig = CallDiagActivity.buildSignature(call, SampleLoader.getCached());
        if (!sig.equals(CallDiagActivity.cacheSignature)) {
          CallDiagActivity.cacheMap.clear();
          CallDiagActivity.cacheSignature = sig;
        }
        for (int i = 0; i < call.calls.size(); i++) {
          LogEntry call_one = call.calls.get(i);
          CollectionStats hit = CallDiagActivity.cacheMap.get(call_one.firstSeen);
          if (hit != null) {
            fresh.add(hit);
            reused++;
          } else {
            CollectionStats diag = CallDiagnoser.diagnose(activity.getApplicationContext(), call_one);
            CallDiagActivity.cacheMap.put(call_one.firstSeen, diag);
            fresh.add(diag);
          }
        }
      }
    }
    // These fields are assigned before the post, so refreshTask sees the new results.
    activity.reusedCount = reused;
    activity.scanSnapshot = call;
    activity.callResults = fresh;
    Log.i("CallDiagPage",
        "读+诊断完成 用时 " + (System.currentTimeMillis() - startMillis) + "ms 扫 " + call.rank
            + " 条 有时长 " + call.level + " 条 诊断 " + fresh.size() + " 通（复用 "
            + reused + " 通）");
    activity.mainHandler.post(activity.refreshTask);
  }
}
