/*
 * Runs one cloud sync round: sends a heartbeat, posts the request body as JSON, and records the
 * outcome in static fields on ActivationHelper. A response counts as success only when its ok flag
 * is true. On rejection, the server's error code goes to LicenseManager; on success, the remote
 * config and license data are applied. The syncing flag is cleared on every path, just before the
 * callback is posted to the main handler.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

class CloudSyncTask implements Runnable {

    final Context context;
    final String source;
    final JSONObject requestBody;
    final String url;
    final boolean countsFailures;
    final ResultCallback2 callback;

    CloudSyncTask(Context context, String source, JSONObject requestBody, String url, boolean countsFailures, ResultCallback2 callback) {
    this.context = context;
    this.source = source;
    this.requestBody = requestBody;
    this.url = url;
    this.countsFailures = countsFailures;
    this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = false;
        boolean heartbeatSent = false;
        JSONObject response = null;
        String error = null;
        // Any exception, including one from the heartbeat, skips the rest of the block and becomes
        // a failure message from describeFailure.
        try {
            heartbeatSent = ActivationHelper.sendHeartbeat(context, source, requestBody);
            response = ActivationHelper.postJson(url, requestBody.toString());
            success = response.optBoolean(SealedStrings.okKey, false);
            if (!success) {
                String code = response.optString(SealedStrings.errorCodeKey, "");
                error = response.optString(SealedStrings.errorMessageKey, "");
                if (error.isEmpty()) error = "服务器拒绝了这次请求（" + code + "）";
                try { LicenseManager.markRevoked(context, code); } catch (Throwable t) {
                    Log.w("SentinelCloud", "记录服务端拒绝失败：" + t); }
            }
        } catch (Throwable t) {
            error = ActivationHelper.describeFailure(t, url);
        }
        ActivationHelper.lastSyncMessage = success ? "" : (error != null ? error : "");
        // Any success resets the failure count to zero. Failures raise it only for tasks built
        // with countsFailures.
        if (success) ActivationHelper.consecutiveFailures = 0;
        else if (countsFailures) ActivationHelper.consecutiveFailures++;
        // The last-success time is recorded only when both the heartbeat and the post succeeded.
        if (success && heartbeatSent) ActivationHelper.lastSuccessElapsed = SystemClock.elapsedRealtime();
        if (!success) Log.w("SentinelCloud", "同步失败 " + source + "：" + error);
        if (success && response != null) {
            try { ActivationHelper.applyRemoteConfig(response); } catch (Throwable t) {
                Log.w("SentinelCloud", "应用云端配置失败：" + t); }
            try { LicenseManager.applyServerResponse(context, response); } catch (Throwable t) {
                Log.w("SentinelCloud", "落云端结果失败：" + t); }
        }
        ActivationHelper.syncing = false;
        ActivationHelper.mainHandler.post(new NotifyRunnable(this, success, error, response));
    }
}
