/*
 * Orders files by ascending size taken from a supplied map. Every compared file must have a Long
 * entry, or unboxing a missing entry throws NullPointerException.
 */
package com.seltera.sentinel;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

class FileSizeComparator implements Comparator<File> {

    final HashMap sizes;

    FileSizeComparator(HashMap sizes) {
        this.sizes = sizes;
    }

    @Override
    public int compare(File lhs, File rhs) {
        long sizeLhs = ((Long) this.sizes.get(lhs)).longValue();
        long sizeRhs = ((Long) this.sizes.get(rhs)).longValue();
        return Long.compare(sizeLhs, sizeRhs);
    }
}
