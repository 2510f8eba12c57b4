/*
 * Holds the counters, lists and timestamps of one collection run, filled in by other code through
 * public fields. Rates, averages and a one-line summary are derived on demand from the current
 * counters. Each derived value returns NaN instead of dividing when its denominator is zero or
 * negative.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class CollectionStats {

    public SampleSource source;

    /** 是否有采集数据。 */
    public boolean hasData;

    public String label = "";

    public long startedAt;

    public long endedAt;

    public int rawCount;

    public int wifiCount;

    public long startMillis;

    public long endMillis;

    public long duration;

    public long lastUpdate;

    public long afterEventId;

    public int gpsCount;

    public long lastGpsAt;

    public final List samples = new ArrayList<>();

    public final List cells = new ArrayList<>();

    public final List wifis = new ArrayList<>();

    public final List events = new ArrayList<>();

    public int cellCount;

    public int sessionCount;

    public int openedCount;

    public int rrcCount;

    public final List cellCounts = new ArrayList<>();

    public final List networkChanges = new ArrayList<>();

    public int totalSamples;

    public long totalValue;

    public int matchCount;

    public int probeCount;

    public long probeValueSum;

    public int probeMatchCount;

    public int tauCount;

    public long lastTauAt;

    public int handoverCount;

    public long lastHandoverAt;

    public int lacCount;

    public long lastLacAt;

    public int tacCount;

    public long lastTacAt;

    public boolean complete;

    public int handovers;

    public int handoverFailures;

    public double wifiSignal = Double.NaN;

    public double wifiQuality = Double.NaN;

    public int bandCount;

    public int sccCount;

    public String scc = "";

    public ReportContext report;

    /** 判据结果，code 为 1 表示已触发。 */
    public final List triggerResults = new ArrayList<>();

    public final List decisions = new ArrayList<>();

    /**
     * Gives the percentage of samples that matched. For example, 3 matches out of 12 samples gives
     * 25.0.
     */
    public double matchRate() {
        int total = this.totalSamples;
        return total <= 0 ? Double.NaN : matchCount * 100.0 / total;
    }

    /**
     * Every element of triggerResults must be a CriterionResult, because each one is cast without
     * a check. Only code 1 is counted.
     */
    public int countTriggered() {
        int out = 0;
        for (int i = 0; i < triggerResults.size(); i++) {
            if (((CriterionResult) triggerResults.get(i)).code == 1) out++;
        }
        return out;
    }

    public double averageValue() {
        int total = this.totalSamples;
        return total <= 0 ? Double.NaN : (double) totalValue / total;
    }

    public double averageProbeValue() {
        int count = probeCount;
        return count <= 0 ? Double.NaN : (double) probeValueSum / count;
    }

    /**
     * Applies the same percentage rule to probes only. For example, 1 match in 4 probes gives
     * 25.0.
     */
    public double probeMatchRate() {
        int count = probeCount;
        return count <= 0 ? Double.NaN : probeMatchCount * 100.0 / count;
    }

    /**
     * hasData is checked first, so a run without data reports no data even when trigger results
     * exist.
     */
    public String summary() {
        if (!this.hasData) {
            return "无采集数据";
        }
        int triggered = countTriggered();
        if (triggered == 0) {
            return "未触发判据";
        }
        return "触发 " + triggered + " 条判据";
    }
}
