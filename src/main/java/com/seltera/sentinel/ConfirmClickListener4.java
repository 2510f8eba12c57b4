/*
 * Opens the colour swatch picker for a threshold key with its current colour. It passes itself to
 * DialogCompleteRunnable so the completion step can reach the stored context, key, dialog and
 * callback.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

class ConfirmClickListener4 implements View.OnClickListener {

    final Context context;

    final String key;

    final int color;

    final Dialog dialog;

    final Runnable callback;

    ConfirmClickListener4(Context context, String key, int color, Dialog dialog, Runnable runnable) {
        this.context = context;
        this.key = key;
        this.color = color;
        this.dialog = dialog;
        this.callback = runnable;
    }

    @Override
    public void onClick(View view) {
        ColorThresholdDialog.showSwatchPicker(this.context, this.key, this.color, new DialogCompleteRunnable(this));
    }
}
