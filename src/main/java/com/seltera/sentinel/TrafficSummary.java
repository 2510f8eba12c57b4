/*
 * Mutable container of traffic statistics: public lists, an insertion-ordered map and counters
 * that callers fill in directly.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrafficSummary {

    public String name = "";
    public String description = "";
    public int index = -1;

    public final List items = new ArrayList<>();
    public final Map byKey = new LinkedHashMap<>();
    public final List records = new ArrayList<>();

    public int count;
    public long totalBytes;
    public long startTime;
    public long endTime;
    public long lastUpdate;
    public boolean finished;

    public Boolean connected;

    String cellId = "";

    String carrier = "";

    public long getTotalBytes() {
        long total = 0;
        // Walks byKey in insertion order and casts each value to CellInfo6, so a value of any
        // other type throws ClassCastException; an empty map yields 0.
        for (CellInfo6 traffic : (Collection<CellInfo6>) byKey.values()) {
            total += traffic.timestamp;
        }
        return total;
    }
}
