/*
 * Hands the outcome of a CloudSyncTask to its callback on the main thread.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class NotifyRunnable implements Runnable {
    final CloudSyncTask outer;
    final boolean ok;
    final String error;
    final JSONObject response;

    NotifyRunnable(CloudSyncTask outer, boolean ok, String error, JSONObject response) {
        this.outer = outer;
        this.ok = ok;
        this.error = error;
        this.response = response;
    }

    @Override
    public void run() {
        if (outer.callback != null) outer.callback.onResult(ok, error, response);
    }
}
