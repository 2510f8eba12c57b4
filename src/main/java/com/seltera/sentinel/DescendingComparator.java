/*
 * Raw Comparator that orders CellRecord objects by dwell time sumDwellMs, largest first, by swapping the arguments
 * to Long.compare. The owner is only stored, and elements of any other type fail the cast.
 */
package com.seltera.sentinel;

import java.util.Comparator;

/** 按占用时长从大到小排序。 */
class DescendingComparator implements Comparator {
    final DiagnosisScreen owner;

    DescendingComparator(DiagnosisScreen owner) { this.owner = owner; }

    public int compareByCount(CellRecord first, CellRecord second) {
        return Long.compare(second.sumDwellMs, first.sumDwellMs);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareByCount((CellRecord) o1, (CellRecord) o2);
    }
}
