/*
 * Reset action of a threshold dialog: restores the default bands for one mode and shows a short
 * toast. It then closes the dialog, runs the optional callback and reopens the dialog for the same
 * mode.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class ResetRangeListener implements View.OnClickListener {
    final Context context;
    final String mode;
    final Dialog dialog;
    final Runnable onDone;

    ResetRangeListener(Context context, String mode, Dialog dialog, Runnable onDone) {
        this.context = context;
        this.mode = mode;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View target) {
        BandThresholds.resetBands(context, mode);
        Toast.makeText(context, "已恢复默认区间", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        if (onDone != null) {
            onDone.run();
        }
        ColorThresholdDialog.showThresholdDialog(context, mode, onDone);
    }
}
