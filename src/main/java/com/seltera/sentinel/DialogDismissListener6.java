/*
 * Click handler tied to one ReportFile. It closes the given dialog, then asks the
 * ReportHistoryDialog owner to delete that report.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener6 implements View.OnClickListener {
    final ReportHistoryDialog owner;
    final Dialog dialog;
    final ReportFile item;

    DialogDismissListener6(ReportHistoryDialog owner, Dialog dialog, ReportFile item) {
        this.owner = owner;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        this.owner.deleteReport(this.item);
    }
}
