/*
 * Hides the activity's progress view and resets its progress to zero, skipping both once the
 * activity is finishing.
 */
package com.seltera.sentinel;

import android.view.View;

class ProgressHider implements Runnable {
    final OpenManualTask holder;

    ProgressHider(OpenManualTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if(!holder.activity.isFinishing()) {
            holder.activity.progressView.setVisibility(View.GONE);
            holder.activity.updateProgress(0, false);
        }
    }
}
