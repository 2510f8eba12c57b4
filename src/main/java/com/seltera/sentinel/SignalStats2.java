/*
 * Holds aggregated signal statistics as public fields. The getters derive averages and a score,
 * returning null or NaN when no samples back them.
 */
package com.seltera.sentinel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SignalStats2 {

    public final Map byKey = new LinkedHashMap<>();

    public double minSample = Double.NaN;
    public double maxSample = Double.NaN;
    public double meanSample = Double.NaN;
    public double stdSample = Double.NaN;
    public long totalTime;
    public int lastValue;
    public int validCount;
    public int sampleCount;
    public int maxValue;
    public int minValue;
    public long totalSum;
    public int rateCount;

    public double latestRate;
    public double totalRate;

    public double computeScore() {
        // Returns NaN while minSample or meanSample is unset; otherwise it passes all four sample
        // figures to CoordTransform.distance.
        if (Double.isNaN(minSample) || Double.isNaN(meanSample)) return Double.NaN;
        return CoordTransform.distance(minSample, maxSample, meanSample, stdSample);
    }

    public Long getAverageTime() {
        if (validCount <= 0) return null;
        // Integer division truncates: totalSum 1000 over validCount 3 gives 333.
        return Long.valueOf(totalSum / (long) validCount);
    }

    public Double getAverageRate() {
        // A zero count means no rates were recorded, so null is returned rather than a zero rate.
        if (rateCount <= 0) return null;
        return Double.valueOf(totalRate / (double) rateCount);
    }

    public Double getLatestRate() {
        if (rateCount <= 0) return null;
        return Double.valueOf(latestRate);
    }

    public SignalStats2() {
    }
}
