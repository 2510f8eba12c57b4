/*
 * 导出 / 分享 of the report viewer: hands the report file to the share chooser.
 */
package com.seltera.sentinel;

import android.view.View;

import java.io.File;

class ReportExportClickListener implements View.OnClickListener {
    final ReportViewActivity activity;
    final File file;

    ReportExportClickListener(ReportViewActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        activity.shareReport(file);
    }
}
