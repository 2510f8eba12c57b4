/*
 * Reset-all action: restores defaults through BandThresholds.resetAll, shows a short toast, closes
 * the dialog and runs the optional callback. Unlike the per-mode reset, it reopens no dialog
 * afterward.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class ResetAllListener implements View.OnClickListener {
    final Context context;
    final Dialog dialog;
    final Runnable onDone;

    ResetAllListener(Context context, Dialog dialog, Runnable onDone) {
        this.context = context;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View target) {
        BandThresholds.resetAll(context);
        Toast.makeText(context, "两项都已恢复默认区间与配色", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        if (onDone != null) {
            onDone.run();
        }
    }
}
