/*
 * Dismisses the dialog captured at construction when clicked; the owning ReportHistoryDialog is
 * held, but the click does nothing else.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener5 implements View.OnClickListener {
    final ReportHistoryDialog owner;
    final Dialog dialog;

    DialogDismissListener5(ReportHistoryDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
