/*
 * Collects per-SIM data for a diagnostic run: raw lists of cells, neighbours, probe records and
 * the like, plus running counters and sums. Each averaging method divides a sum by its matching
 * count and returns NaN when that count is zero or negative, so callers must handle NaN, not zero.
 * strongestCell and countOfType scan the lists on every call.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class CellStats {

    /**
     * transient keeps this back-reference out of serialization.
     */
    transient DiagSession network;

    public final List cells = new ArrayList();

    public final List neighbours = new ArrayList();

    public final List events = new ArrayList();

    public final List histories = new ArrayList();

    public final List<ProbeResult> records = new ArrayList<>();

    public final List<Finding> tags = new ArrayList<>();

    public final List pending = new ArrayList();

    public String name = "";

    public String alias = "";

    public int slotIndex = -1;

    public int mode = 0;

    public String remark = "";

    public String plmn = "";

    public long firstSeen;

    public long lastSeen;

    public Boolean connected;

    public boolean enabled;

    public boolean locked;

    public long createdAt;

    public long updatedAt;

    public int sampleIndex;
    public int totalSamples;
    public long sumSignal;
    public int goodSamples;
    public int weakCount;
    public int strongCount;
    public int cellCount;
    public int bandCount = 0;
    public long sumLatency;
    /**
     * Starts at Integer.MAX_VALUE so the first real latency is always lower.
     */
    public int minLatency = Integer.MAX_VALUE;
    public int pingCount;
    public long pingSum;
    public int packetCount;
    public int sampleCount;
    public int successCount;
    public int errorCount;
    public int timeoutCount;
    public long bytesIn;
    public long bytesOut;
    public long totalBytes;
    public int retryCount;
    public double avgScore;
    public double peakScore;
    public long startTime;
    public long durationMs;
    public long packetSum;
    public int resultCount;
    public long sessionSum;
    public int rank;
    public String operatorName = "";
    public String carrierCode = "";

    /**
     * Counts records whose ProbeResult code equals i; every element of records must be a
     * ProbeResult or the cast throws.
     */
    private int countOfType(int i) {
        int count = 0;
        for (int i2 = 0; i2 < this.records.size(); i2++) {
            if (((ProbeResult) this.records.get(i2)).code == i) {
                count++;
            }
        }
        return count;
    }

    public double successRate() {
        // Gives a percentage; e.g. 45 successes out of 60 samples gives 75.0.
        return this.sampleCount <= 0 ? Double.NaN : (this.successCount * 100.0d) / this.sampleCount;
    }

    public String displayName() {
        // Uses the alias when it is set, else a label built from the zero-based slotIndex plus
        // one: slot 0 shows as 1, and the default -1 would show as 0.
        if (this.alias == null || this.alias.isEmpty()) {
            int i = this.slotIndex;
            return "卡槽" + (i + 1);
        }
        return this.alias;
    }

    public double avgPing() {
        return this.pingCount <= 0 ? Double.NaN : (double) this.pingSum / this.pingCount;
    }

    public double avgPacket() {
        return this.packetCount <= 0 ? Double.NaN : (double) this.packetSum / this.packetCount;
    }

    public double goodPercent() {
        return this.totalSamples <= 0 ? Double.NaN : (this.goodSamples * 100.0d) / this.totalSamples;
    }

    public int countTypeOne() {
        return countOfType(1);
    }

    /**
     * Scans cells first, then neighbours, and keeps the highest sumDwellMs. The strict comparison means
     * ties keep the earlier entry, so a serving cell beats an equal neighbour. Returns null when
     * both lists are empty.
     */
    public CellRecord strongestCell() {
        CellRecord cellRecord = null;
        for (int i = 0; i < this.cells.size(); i++) {
            CellRecord cellRecord2 = (CellRecord) this.cells.get(i);
            if (cellRecord == null || cellRecord2.sumDwellMs > cellRecord.sumDwellMs) {
                cellRecord = cellRecord2;
            }
        }
        for (int i2 = 0; i2 < this.neighbours.size(); i2++) {
            CellRecord cellRecord3 = (CellRecord) this.neighbours.get(i2);
            if (cellRecord == null || cellRecord3.sumDwellMs > cellRecord.sumDwellMs) {
                cellRecord = cellRecord3;
            }
        }
        return cellRecord;
    }

    public double avgSignal() {
        return this.totalSamples <= 0 ? Double.NaN : (double) this.sumSignal / this.totalSamples;
    }

    /**
     * Shares sampleCount with successRate as its divisor.
     */
    public double avgDelay() {
        return this.sampleCount <= 0 ? Double.NaN : (double) this.sumLatency / this.sampleCount;
    }

    public int countTypeTwo() {
        return countOfType(2);
    }
}
