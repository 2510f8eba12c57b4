/*
 * Orders CellRecord4 entries by lastSeenMillis, most recently seen first.
 */
package com.seltera.sentinel;

import java.util.Comparator;

class RecentFirstComparator implements Comparator<CellRecord4> {
    final TrafficTracker owner;

    RecentFirstComparator(TrafficTracker owner) { this.owner = owner; }

    @Override
    public int compare(CellRecord4 a, CellRecord4 b) {
        return compareByTime(a, b);
    }

    // 最近出现的排在前面
    public int compareByTime(CellRecord4 a, CellRecord4 b) {
        // The arguments are swapped to reverse the order: a record seen at 500 sorts before one
        // seen at 300.
        return Long.compare(b.lastSeenMillis, a.lastSeenMillis);
    }
}
