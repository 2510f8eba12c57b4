/*
 * Dwell and signal totals of one card (live, keyed by CellStatsManager.cellKey) or one replay
 * group, kept by SignalStats: time on 4G / 5G / other, and RSRP/SINR sums with the counts of
 * used, invalid (0/-1) and missing readings.
 */
package com.seltera.sentinel;

public class ScanStats {
    public String key = "";
    public String label = "";
    public int slotIndex;
    public long lastSeenMs;
    public long totalMs;
    public long lteMs;
    public long nrMs;
    public long otherMs;
    public long lteRsrpSum;
    public long nrRsrpSum;
    public long lteSinrSum;
    public long nrSinrSum;
    public int lteRsrpCount;
    public int nrRsrpCount;
    public int nsaRsrpMissingCount;
    public int lteSinrCount;
    public int nrSinrCount;
    public int lteSinrInvalidCount;
    public int nrSinrInvalidCount;
    public int lteSinrMissingCount;
    public int nrSinrMissingCount;
    public int excludedCount;

    public long lteNrDuration() {
        return lteMs + nrMs;
    }
}
