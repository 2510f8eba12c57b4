/*
 * Computes anomaly results for a session and operator index, clusters its cells and builds a
 * station summary from the rows. It merges these into one CellSampleBuffer and posts it with the
 * clusters to the panel's chip frame for ImportResultApplier.
 */
package com.seltera.sentinel;

import java.util.List;

// ---------- 在后台线程算出检查结果，再 post 回界面线程应用 ----------
class ReportBuilderRunnable implements Runnable {

    final CellInfoPanel owner;
    final ActiveSession session;
    final int index;
    final List rows;
    final String prefix;
    final String tag;

    ReportBuilderRunnable(CellInfoPanel owner, ActiveSession session,
                                  int index, List rows, String prefix, String tag) {
        this.owner = owner;
        this.session = session;
        this.index = index;
        this.rows = rows;
        this.prefix = prefix;
        this.tag = tag;
    }

    @Override
    public void run() {
        final CellSampleBuffer cells = RecordTables.analyzeForOperator(session, index);
        final List occupants = RecordTables.clusterCells(session);
        final ScanBucket summary = CellInfoPanel.buildStationSummary(session, rows);
        // The summary's keys and entries filter the raw analysis; prefix is added on a second line
        // only when it is non-empty, e.g. label A with prefix B becomes "A\nB".
        final CellSampleBuffer engine = RecordTables.filterForSites(
                cells,
                summary.seenKeys,
                summary.entries,
                prefix.isEmpty() ? summary.label : summary.label + "\n" + prefix);
        // Set after filtering, so the record count comes from the station summary.
        engine.nrRecords = summary.count;
        // Posting through a view runs the apply step on the UI thread, where the panel fields are
        // written.
        owner.chipFrame.post(new ImportResultApplier(this, engine, occupants));
    }
}
