package com.seltera.sentinel;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by how close the timestamp parsed from each file is to targetTime. Timestamps of 0
 * or less count as Long.MAX_VALUE and sort last; for example, a target of 1000 ranks a file at 900
 * (distance 100) before one at 1300 (distance 300).
 */
class DistanceComparator implements Comparator<File> {

    final long targetTime;

    DistanceComparator(long targetTime) {
        this.targetTime = targetTime;
    }

    @Override
    public int compare(File lhs, File rhs) {
        long timeLhs = SampleLoader.parseFileTimestamp(lhs);
        long timeRhs = SampleLoader.parseFileTimestamp(rhs);
        
        long d1 = timeLhs <= 0 ? Long.MAX_VALUE : Math.abs(this.targetTime - timeLhs);
        long d2 = timeRhs <= 0 ? Long.MAX_VALUE : Math.abs(this.targetTime - timeRhs);
        
        return Long.compare(d1, d2);
    }
}
