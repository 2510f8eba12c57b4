/*
 * Click listener bound to one report file at construction; every click passes that same file to
 * ReportViewActivity.copyPath.
 */
package com.seltera.sentinel;

import android.view.View;

import java.io.File;

class ReportShareClickListener implements View.OnClickListener {
    final ReportViewActivity activity;
    final File file;

    ReportShareClickListener(ReportViewActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(View v) { activity.copyPath(file); }
}
