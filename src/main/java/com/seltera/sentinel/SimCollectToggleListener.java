/*
 * Toggles SIM cell collection on click, flipping the stored flag and then refreshing the
 * activity's status view.
 */
package com.seltera.sentinel;

import android.view.View;

import java.util.List;

class SimCollectToggleListener implements View.OnClickListener {

    final SimCollectActivity activity;

    SimCollectToggleListener(SimCollectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        boolean enabled = CollectManager.isCollectEnabled(this.activity);
        CollectManager.setCollectEnabled(this.activity, !enabled);
        
        // enabled holds the state before the flip. Turning on ensures an entry for the current
        // cell key exists; turning off reports the distinct-cell count of the merged cells.
        if (!enabled) {
            if (CollectManager.getCurrentCellData().isEmpty()) {
                CollectManager.getOrCreateCellData(CollectManager.currentCellKey());
            }
            this.activity.showToast("已开：本卡占用的小区不在工参里时自动采集");
        } else {
            List mergedCells = CollectManager.collectMergedCells();
            int count = CollectManager.countDistinctCells(mergedCells);
            this.activity.showToast("已关（合计 " + count + " 站）");
        }
        
        this.activity.refreshStatus();
    }
}
