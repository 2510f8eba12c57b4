/*
 * Confirm button handler that dismisses the dialog and then starts a download of the given record
 * through UpdateManager.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 确认按钮监听器：关闭弹窗后开始下载。
 */
class ConfirmClickListener implements View.OnClickListener {
    final Dialog dialog;
    final Context context;
    final ProbeRecord item;

    ConfirmClickListener(Dialog dialog, Context context, ProbeRecord item) {
        this.dialog = dialog;
        this.context = context;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first so the dialog is closed before the download starts.
        dialog.dismiss();
        UpdateManager.startDownload(context, item);
    }
}
