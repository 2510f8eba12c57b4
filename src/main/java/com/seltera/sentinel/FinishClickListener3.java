/*
 * Click handler that ends ReportViewActivity by calling finish when the view is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class FinishClickListener3 implements View.OnClickListener {
    final ReportViewActivity activity;
    FinishClickListener3(ReportViewActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) { activity.finish(); }
}
