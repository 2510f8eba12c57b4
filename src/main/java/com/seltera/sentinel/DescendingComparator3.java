/*
 * Orders ReportFile entries newest first by startTime. Long.compare with swapped arguments avoids
 * subtraction overflow. Example: start times 5 and 9 sort as 9, 5.
 */
package com.seltera.sentinel;

import java.util.Comparator;

class DescendingComparator3 implements Comparator<ReportFile> {

    final ReportHistoryDialog dialog;

    DescendingComparator3(ReportHistoryDialog dialog) {
        this.dialog = dialog;
    }

    public int compareDesc(ReportFile a, ReportFile b) {
        return Long.compare(b.startTime, a.startTime);
    }

    @Override
    public int compare(ReportFile a, ReportFile b) {
        return compareDesc(a, b);
    }
}
