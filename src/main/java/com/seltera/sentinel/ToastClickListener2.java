/*
 * On click, refreshes the report history dialog, then shows the history title as a long toast
 * (duration 1).
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.Toast;

class ToastClickListener2 implements View.OnClickListener {
  final ReportHistoryDialog host;

  ToastClickListener2(ReportHistoryDialog dialog) {
    this.host = dialog;
  }

  @Override
  public void onClick(View view) {
    this.host.refresh();
    Toast.makeText(this.host.context, ReportStore.getHistoryTitle(), 1).show();
  }
}
