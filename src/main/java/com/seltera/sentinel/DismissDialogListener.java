/*
 * Click handler that dismisses the dialog it was given.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

/**
 * 点击后关闭弹窗的监听器。
 */
class DismissDialogListener implements View.OnClickListener {
    final Dialog dialog;

    DismissDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Only dismisses; it triggers no other action.
        dialog.dismiss();
    }
}
