/*
 * Orders files newest first by comparing right's lastModified against left's; compare casts both
 * arguments to File.
 */
package com.seltera.sentinel;

import java.io.File;
import java.util.Comparator;

class FileDateComparator implements Comparator {
    public int compareModified(File left, File right) {
        return Long.compare(right.lastModified(), left.lastModified());
    }

    public int compare(Object left, Object right) {
        return compareModified((File) left, (File) right);
    }
}
