/*
 * Orders CellRecord by sumDwellMs descending, then by tech in natural order; tech must not be null.
 */
package com.seltera.sentinel;

import java.util.Comparator;

/** sumDwellMs 大的在前，一样再按 tech 排。 */
class RecordComparator implements Comparator<CellRecord> {
    @Override
    public int compare(CellRecord a, CellRecord b) {
        if (a.sumDwellMs != b.sumDwellMs) return a.sumDwellMs > b.sumDwellMs ? -1 : 1;
        return a.tech.compareTo(b.tech);
    }
}
