/*
 * Changes the number of threshold levels for key by delta, after first saving the values currently
 * on screen, then reopens the threshold dialog so it is rebuilt.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.List;

class AddLevelClickListener implements View.OnClickListener {
    final Context context;
    final List sims;
    final String key;
    final int delta;
    final Dialog dialog;
    final Runnable onDone;

    AddLevelClickListener(Context context, List sims, String key, int delta, Dialog dialog, Runnable onDone) {
        this.context = context;
        this.sims = sims;
        this.key = key;
        this.delta = delta;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        int[] fromScreen = ColorThresholdDialog.readThresholds(this.context, this.sims, BandThresholds.getLevelCount(this.key));
        // Stops when the screen values could not be read, leaving the dialog open and nothing
        // saved.
        if (fromScreen == null) return;
        String metricProblem = BandThresholds.setThresholds(this.context, this.key, fromScreen);
        // Invalid screen values block the level change, so the count is adjusted only once the
        // current thresholds are accepted.
        if (metricProblem != null) {
            Toast.makeText(this.context, "\u5f53\u524d\u6570\u503c\u8fd8\u4e0d\u5408\u6cd5\uff1a" + metricProblem + "\uff0c\u5148\u628a\u6570\u503c\u6539\u5bf9\u518d\u52a0\u6863\u3002", Toast.LENGTH_LONG).show();
            return;
        }
        // Example: level count 3 and delta 1 request 4; a non-null problem is shown and leaves the
        // count unchanged and the dialog open.
        String problem = BandThresholds.setLevelCount(this.context, this.key, BandThresholds.getLevelCount(this.key) + this.delta);
        if (problem != null) {
            Toast.makeText(this.context, problem, Toast.LENGTH_LONG).show();
            return;
        }
        this.dialog.dismiss();
        if (this.onDone != null) {
            this.onDone.run();
        }
        ColorThresholdDialog.showThresholdDialog(this.context, this.key, this.onDone);
    }
}
