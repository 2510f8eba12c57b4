/*
 * When the bound view is clicked, closes the dialog held by the history dialog, with no other side
 * effects.
 */
package com.seltera.sentinel;

import android.view.View;

class DismissClickListener9 implements View.OnClickListener {

    final ReportHistoryDialog historyDialog;

    DismissClickListener9(ReportHistoryDialog historyDialog) {
        this.historyDialog = historyDialog;
    }

    @Override
    public void onClick(View v) {
        historyDialog.dialog.dismiss();
    }
}
