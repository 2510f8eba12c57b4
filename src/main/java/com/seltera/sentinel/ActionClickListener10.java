/*
 * Click handler that asks the report history dialog to request storage permission, ignoring the
 * clicked view.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener10 implements View.OnClickListener {

    final ReportHistoryDialog dialog;

    ActionClickListener10(ReportHistoryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.requestStoragePermission();
    }
}
