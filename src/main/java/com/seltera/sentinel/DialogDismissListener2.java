/*
 * Click listener that dismisses its dialog and then passes the chosen ResultItem's file to
 * CellInfoPanel.parseFile. The dialog and item are fixed when the listener is built, so each row
 * needs its own listener.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

/** 关掉对话框，再解析所选条目的文件 */
class DialogDismissListener2 implements View.OnClickListener {
    final CellInfoPanel panel;
    final Dialog dialog;
    final ResultItem item;

    DialogDismissListener2(CellInfoPanel panel, Dialog dialog, ResultItem item) {
        this.panel = panel;
        this.dialog = dialog;
        this.item = item;
    }

    @Override public void onClick(View v) {
        // The dialog is dismissed before parseFile is called.
        dialog.dismiss();
        panel.parseFile(item.outputFile);
    }
}
