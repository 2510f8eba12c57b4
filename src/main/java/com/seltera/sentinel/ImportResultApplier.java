/*
 * Applies a finished check result on the UI thread: copies the result, session, index, tag and
 * cluster rows from the ReportBuilderRunnable onto its CellInfoPanel, clears the checking flag and
 * refreshes the legend.
 */
package com.seltera.sentinel;

import java.util.List;

class ImportResultApplier implements Runnable {

    final ReportBuilderRunnable owner;
    final CellSampleBuffer result;
    final List rows;

    ImportResultApplier(ReportBuilderRunnable owner, CellSampleBuffer result, List rows) {
        this.owner = owner;
        this.result = result;
        this.rows = rows;
    }

    @Override
    public void run() {
        owner.owner.checkEngine = result;
        owner.owner.checkedTopology = owner.session;
        owner.owner.lastKeyHash = owner.index;
        owner.owner.cardName = owner.tag;
        owner.owner.occupants = rows;
        owner.owner.checking = false;
        owner.owner.updateLegendText();

        // 有待弹的问题项时，结果一到就直接弹出对应弹窗
        int tab = owner.owner.pendingTab;
        // Reset before the range check so a queued tab opens at most once; an index outside the
        // anomaly label range is dropped.
        owner.owner.pendingTab = -1;
        if (tab >= 0 && tab < RecordTables.ANOMALY_TYPE_LABELS.length) {
            owner.owner.showIssueDialog(tab);
        }
    }
}
