/*
 * Comparator that orders CellInfo2 objects by timeMillis, earliest first; elements of any other
 * type make compare throw ClassCastException.
 */
package com.seltera.sentinel;

import java.util.Comparator;

class TimeComparator3 implements Comparator{
    final ScanReport owner;
    TimeComparator3(ScanReport _owner){ this.owner=_owner; }


    public int compareTimes(CellInfo2 lhs, CellInfo2 rhs){
        return Long.compare(lhs.timeMillis, rhs.timeMillis);
    }

    @Override
    public int compare(Object p1, Object p2){
        return compareTimes((CellInfo2)p1, (CellInfo2)p2);
    }
}
