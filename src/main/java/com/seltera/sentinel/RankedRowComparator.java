/*
 * Raw Comparator that orders ProbeResult rows by code, then by level, both ascending.
 */
package com.seltera.sentinel;

import java.util.Comparator;

/** 先按 code、再按 level 升序排。 */
class RankedRowComparator implements Comparator {

    public int compareRecords(ProbeResult k, ProbeResult j) {
        // Equal codes fall through to level, e.g. (2,5) sorts before (2,7) but after (1,9).
        if (k.code != j.code) {
            return k.code < j.code ? -1 : +1;
        }
        if (k.level != j.level) {
            return k.level < j.level ? -1 : +1;
        }
        return 0;
    }

    @Override
    public int compare(Object t1, Object t2) {
        return compareRecords((ProbeResult) t1, (ProbeResult) t2);
    }
}
