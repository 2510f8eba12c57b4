/*
 * A long press on a report row asks the owning ReportHistoryDialog to confirm deleting that row's
 * ReportFile. Returning true marks the press as handled.
 */
package com.seltera.sentinel;

import android.view.View;

class LongClickDelegate implements View.OnLongClickListener {
    final ReportHistoryDialog owner;
    final ReportFile item;

    LongClickDelegate(ReportHistoryDialog owner, ReportFile item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        owner.confirmDelete(item);
        return true;
    }
}
