/*
 * Save action of a threshold dialog: reads the entered band values and stores them for the mode.
 * It then closes the dialog, runs the callback and reopens the dialog for the same mode.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.List;

class RangeSaveListener implements View.OnClickListener {
    final Context context;
    final List items;
    final int position;
    final String mode;
    final Dialog dialog;
    final Runnable onDone;

    RangeSaveListener(Context context, List items, int position, String mode,
            Dialog dialog, Runnable onDone) {
        this.context = context;
        this.items = items;
        this.position = position;
        this.mode = mode;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View target) {
        int[] values = ColorThresholdDialog.readThresholds(context, items, position);
        // A null result ends the click with nothing saved and the dialog left open.
        if (values == null) {
            return;
        }
        String err = BandThresholds.setThresholds(context, mode, values);
        // A non-null string is an error, so the dialog stays open and no update toast appears.
        if (err != null) {
            Toast.makeText(context, err + "，没改。", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(context, ("sinr".equals(mode) ? "SINR" : "RSRP") + " 区间已更新", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        if (onDone != null) {
            onDone.run();
        }
        ColorThresholdDialog.showThresholdDialog(context, mode, onDone);
    }
}
