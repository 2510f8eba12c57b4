/*
 * Raw Comparator that orders Finding objects by timeMillis, earliest first.
 */
package com.seltera.sentinel;

import java.util.Comparator;

/** 按时间从前往后排 */
class TimestampComparator implements Comparator {

    public int compareTimestamps(Finding k, Finding j) {
        // Explicit comparisons avoid narrowing a long difference into the int result.
        if (k.timeMillis < j.timeMillis) {
            return -1;
        } else if (k.timeMillis > j.timeMillis) {
            return +1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object t1, Object t2) {
        // Throws ClassCastException if either element is not a Finding.
        return compareTimestamps((Finding) t1, (Finding) t2);
    }
}
