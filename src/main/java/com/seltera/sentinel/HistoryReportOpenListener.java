/*
 * The 历史报告 button of the diagnosis page: opens the list of saved reports.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;

class HistoryReportOpenListener implements View.OnClickListener {
    final DiagnosisScreen screen;
    final Context context;

    HistoryReportOpenListener(DiagnosisScreen screen, Context context) {
        this.screen = screen;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        ReportHistoryDialog.showReports(context);
    }
}
