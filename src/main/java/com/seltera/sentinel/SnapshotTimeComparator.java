/*
 * Orders CellSnapshot2 objects by ascending timestampMs. The raw compare casts both arguments, so
 * any other element type throws ClassCastException.
 */
package com.seltera.sentinel;

import java.util.Comparator;

class SnapshotTimeComparator implements Comparator {
    public int compareTimes(CellSnapshot2 first, CellSnapshot2 second) {
        return Long.compare(first.timestampMs, second.timestampMs);
    }

    @Override public int compare(Object o, Object o1) {
        return compareTimes((CellSnapshot2) o, (CellSnapshot2) o1);
    }
}
