/*
 * Click handler that asks the ReportHistoryDialog host to share the file of the ReportFile it was
 * bound to.
 */
package com.seltera.sentinel;

import android.view.View;

class ItemActionListener implements View.OnClickListener {
    private final ReportHistoryDialog host;
    private final ReportFile item;
    ItemActionListener(ReportHistoryDialog h, ReportFile item){ this.host = h; this.item = item; }
    @Override public void onClick(View v){ host.shareFile(item.file); }
  }
