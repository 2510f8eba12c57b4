/*
 * Click handler that opens the bound ReportFile's file in ReportViewActivity, using the host
 * dialog's context.
 */
package com.seltera.sentinel;

import android.view.View;

class ReportItemClickListener implements View.OnClickListener {
    private final ReportHistoryDialog host;
    private final ReportFile item;
    ReportItemClickListener(ReportHistoryDialog h, ReportFile item){ this.host = h; this.item = item; }
    @Override public void onClick(View v){
      ReportViewActivity.start(host.context, item.file);
    }
  }
