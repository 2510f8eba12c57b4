/*
 * Click handler that makes this index the shared selection in CellStatsManager, then refreshes the
 * panel's card list and content; clicking the already-selected index does nothing.
 */
package com.seltera.sentinel;

import android.view.View;

class IndexSelectListener implements View.OnClickListener {
    final CellInfoPanel panel;
    final int index;

    IndexSelectListener(CellInfoPanel panel, int index) {
        this.panel = panel;
        this.index = index;
    }
    @Override public void onClick(View v) {
        CellStatsManager stats = CellStatsManager.getInstance();
        if (stats.selectedIndex == index) return;
        stats.selectedIndex = index;
        panel.refreshCardList();
        panel.refreshContent();
    }
}
