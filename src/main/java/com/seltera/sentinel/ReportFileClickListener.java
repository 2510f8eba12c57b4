/*
 * Click handler bound to one report file; each click asks the report view activity to open that
 * file in a browser.
 */
package com.seltera.sentinel;

import android.view.View;

import java.io.File;

class ReportFileClickListener implements View.OnClickListener {
    final ReportViewActivity activity;
    final File f;

    ReportFileClickListener(ReportViewActivity activity, File f) {
        this.activity = activity;
        this.f = f;
    }

    @Override
    public void onClick(View v) {
        activity.openInBrowser(f);
    }
}
