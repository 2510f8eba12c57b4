/*
 * Background part of UpdateManager.checkForUpdate: reads the site's version file, records when the
 * check ran and how it failed, then hands the best known version to the callback on the main
 * thread.
 */
package com.seltera.sentinel;

import android.content.Context;

class VersionCheckTask implements Runnable {
    final boolean force;
    final Context context;
    final ResultCallback callback;

    VersionCheckTask(boolean force, Context context, ResultCallback callback) {
        this.force = force;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        // 不是手动检查时，6 小时内查过就用缓存
        if (force || System.currentTimeMillis() - UpdateManager.getLastCheckTime(context) > 6 * 3600_000L) {
            try {
                UpdateManager.fetchSiteVersion(context);
            } catch (Throwable t) {
                UpdateManager.lastError = UpdateManager.describeError(t);
            }
            UpdateManager.getPrefs(context).edit()
                    .putLong("at", System.currentTimeMillis())
                    .putString("err", UpdateManager.lastError)
                    .apply();
        }
        UpdateManager.checking = false;
        UpdateManager.mainHandler.post(new CallbackDispatchTask(this,
                new ProbeRecord[]{UpdateManager.resolveUpdateInfo(context)}, UpdateManager.lastError));
    }
}
