/*
 * Orders files newest first by swapping the arguments to Long.compare on lastModified; compare
 * simply delegates to compareByModified.
 */
package com.seltera.sentinel;

import java.io.File;
import java.util.Comparator;

/** 按修改时间倒序（最新的在前）。 */
class NewestFirstComparator implements Comparator<File> {

    public int compareByModified(File file1, File file2) {
            // lastModified returns 0 for a file that does not exist, so such files sort last.
            return Long.compare(file2.lastModified(), file1.lastModified());
    }

    @Override
    public int compare(File arg1, File arg2) {
        return compareByModified( arg1, arg2 );
    }
}
