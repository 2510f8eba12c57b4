/*
 * 清理临时件 in the report history: removes old installers and leftover SDK directories (reports
 * and samples stay), tells what was freed and rescans.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.Toast;

class CleanupClickListener implements View.OnClickListener {
    final ReportHistoryDialog dialog;

    CleanupClickListener(ReportHistoryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String summary = DiagnosticCleaner.sweepOnLaunch(null);
        Toast.makeText(dialog.context, summary.isEmpty() ? "没有可清理的临时件（报告与采样不会被动）" : summary,
                Toast.LENGTH_LONG).show();
        dialog.refresh();
    }
}
