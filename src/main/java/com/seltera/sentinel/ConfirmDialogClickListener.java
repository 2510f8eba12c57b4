/*
 * Confirms a dialog by calling BandThresholds.setCountAt with the stored text and mode, dismissing
 * the dialog, then running the optional callback.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

// "确认"按钮的动作：保存后关掉对话框，再执行回调。
class ConfirmDialogClickListener implements View.OnClickListener {
    final Dialog dialog;
    final Context context;
    final int mode;
    final String text;
    final Runnable onConfirm;

    ConfirmDialogClickListener(Context ctx, String hint, int mode, Dialog dlg, Runnable onSave) {
        this.context = ctx;
        this.text = hint;
        this.mode = mode;
        this.dialog = dlg;
        this.onConfirm = onSave;
    }

    @Override
    public void onClick(View v) {
        BandThresholds.setCountAt(context, text, mode, null);
        dialog.dismiss();
        // The callback runs last, after the dialog is gone, and a null callback is skipped.
        if (onConfirm != null) onConfirm.run();
    }
}
