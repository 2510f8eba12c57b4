/*
 * Totals of one kind of data file: file count, total bytes (durationMs) and the directories
 * holding them (items).
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class TrackGroupSummary {
    public int count;
    public long durationMs;
    public final List items = new ArrayList();

    /** "N 份 · size", or "无" when there is none. */
    public String summary() {
        return count == 0 ? "无" : count + " 份 · " + DiagnosticCleaner.formatBytes(durationMs);
    }
}
