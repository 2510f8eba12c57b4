/*
 * Runs on the UI thread after DeleteFilesTask: shows the {deleted, failed, bytes} result, clears
 * the ticks and redraws the panel.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.widget.Toast;

class CallResultToastTask implements Runnable {
    final DeleteFilesTask owner;
    final Activity activity;
    final long[] result;

    CallResultToastTask(DeleteFilesTask owner, Activity activity, long[] result) {
        this.owner = owner;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        Toast.makeText(activity, DiagnosticCleaner.describeDeleteResult(result, "数据"), Toast.LENGTH_LONG).show();
        owner.owner.selected.clear();
        owner.owner.render();
    }
}
