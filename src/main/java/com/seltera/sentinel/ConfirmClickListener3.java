/*
 * Click listener of one preset swatch in the colour picker: stores that colour for the band
 * (BandThresholds.setCountAt), closes the picker and runs the completion callback.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

class ConfirmClickListener3 implements View.OnClickListener {
    final Context context;
    final String key;
    final int level;
    final int color;
    final Dialog dialog;
    final Runnable onDone;

    ConfirmClickListener3(Context context, String key, int level, int color, Dialog dialog, Runnable onDone) {
        this.context = context;
        this.key = key;
        this.level = level;
        this.color = color;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        BandThresholds.setCountAt(context, key, level, color);
        dialog.dismiss();
        if (onDone != null) onDone.run();
    }
}
