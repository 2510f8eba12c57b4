/*
 * A selection of files picked for deletion (DiagnosticCleaner.collectOlderThan / findDuplicates,
 * or the ticked files of DrawerPanel): the files, their total bytes (durationMs), the number of
 * files left out because they are being written (version) and the number whose name stamp and
 * lastModified differ by more than a day (pointCount).
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class TrackSummary {
    public final List items = new ArrayList();
    public long durationMs;
    public int version;
    public int pointCount;

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int itemCount() {
        return items.size();
    }

    /** "N 份 · size". */
    public String summary() {
        return itemCount() + " 份 · " + DiagnosticCleaner.formatBytes(durationMs);
    }
}
