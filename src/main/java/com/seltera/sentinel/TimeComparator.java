/*
 * Orders CellInfo2 records by timeMillis ascending, for sorting cells by time.
 */
package com.seltera.sentinel;

import java.util.Comparator;

class TimeComparator implements Comparator<CellInfo2> {
            public int compareByTime(CellInfo2 cell1, CellInfo2 cell2) {
                // Long.compare avoids the overflow that subtracting two longs could cause.
                return Long.compare(cell1.timeMillis, cell2.timeMillis);
            }

            @Override
            public int compare(CellInfo2 o1, CellInfo2 o2) {
                return compareByTime(o1, o2);
            }
        }
