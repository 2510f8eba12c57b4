/*
 * Confirms a color typed into a dialog: the text is parsed by parseColor, and only a parsed value
 * is stored at position index for key, after which the dialog closes and onDone runs.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class ColorInputConfirmListener implements View.OnClickListener {
    final EditText input;
    final Context context;
    final String key;
    final int index;
    final Dialog dialog;
    final Runnable onDone;

    ColorInputConfirmListener(EditText input, Context context, String key, int index, Dialog dialog, Runnable onDone) {
        this.input = input;
        this.context = context;
        this.key = key;
        this.index = index;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        Integer parsed = ColorThresholdDialog.parseColor(this.input.getText().toString());
        // Unparseable text shows a format hint and returns, leaving the dialog open with the entry
        // for another try and nothing stored.
        if (parsed == null) {
            Toast.makeText(this.context, "\u770b\u4e0d\u61c2\u8fd9\u4e2a\u8272\u53f7\uff0c\u6ca1\u6539\u3002\u683c\u5f0f\uff1a#RRGGBB \u6216 RRGGBB", Toast.LENGTH_LONG).show();
            return;
        }
        BandThresholds.setCountAt(this.context, this.key, this.index, parsed);
        this.dialog.dismiss();
        if (this.onDone != null) {
            this.onDone.run();
        }
    }
}
