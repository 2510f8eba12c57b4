/*
 * Raw Comparator that orders CellRecord objects by count, largest first, by swapping the arguments
 * to Long.compare. The owner is only stored, and elements of any other type fail the cast.
 */
package com.seltera.sentinel;

import java.util.Comparator;

/** 按 count 从大到小排序。 */
class DescendingComparator implements Comparator {
    final DiagnosticView owner;

    DescendingComparator(DiagnosticView owner) { this.owner = owner; }

    public int compareByCount(CellRecord first, CellRecord second) {
        return Long.compare(second.count, first.count);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareByCount((CellRecord) o1, (CellRecord) o2);
    }
}
