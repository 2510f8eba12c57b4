/*
 * Orders CellRecord by sumK descending, then by tech in natural order; tech must not be null.
 */
package com.seltera.sentinel;

import java.util.Comparator;

/** sumK 大的在前，一样再按 tech 排。 */
class RecordComparator implements Comparator<CellRecord> {
    @Override
    public int compare(CellRecord a, CellRecord b) {
        if (a.sumK != b.sumK) return a.sumK > b.sumK ? -1 : 1;
        return a.tech.compareTo(b.tech);
    }
}
