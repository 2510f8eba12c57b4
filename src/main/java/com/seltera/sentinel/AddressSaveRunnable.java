/*
 * Looks up an address for a drive-test point, names the point after it and re-exports the current
 * data into the import directory.
 */
package com.seltera.sentinel;

import android.content.Context;

// 后台取址，拿到地址后给点位命名并重新导出。
class AddressSaveRunnable implements Runnable {

    final Context context;

    final CellRecord3 point;

    AddressSaveRunnable(Context context, CellRecord3 cellRecord3) {
        this.context = context;
        this.point = cellRecord3;
    }

    @Override
    public void run() {
        // resolveAddress blocks this thread for up to its timeout, or returns a cached result for
        // the same coordinates.
        ReportText result = AddressResolver.resolveAddress(this.context,
                this.point.siteLat, this.point.siteLng);
        // On any failure the address is empty, so the point keeps its name and nothing is
        // exported.
        if (result.summary.isEmpty()) return;
        CollectManager.setPointName(this.point, result.summary);
        CollectManager.exportCurrent(CollectManager.getImportDir(this.context));
    }
}
