/*
 * Opens the report viewer for one history entry's file when clicked, starting it from the dialog's
 * context.
 */
package com.seltera.sentinel;

import android.view.View;

class ReportClickListener implements View.OnClickListener {
    final ReportHistoryDialog holder;
    final ReportFile entry;

    ReportClickListener(ReportHistoryDialog holder, ReportFile entry) {
        this.holder = holder;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        ReportViewActivity.start(holder.context, entry.file);
    }
}
