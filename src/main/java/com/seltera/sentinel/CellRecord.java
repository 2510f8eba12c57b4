/*
 * Mutable per-cell record filled field by field with identity, running sums and counts, peak
 * values and location samples. Derived getters turn these into rates, averages and short display
 * texts. They return NaN or -1 when the needed count is zero or a value is out of range.
 */
package com.seltera.sentinel;

/** 一个小区的统计。 */
public final class CellRecord {
    public String tech = "";
    /**
     * Value 1 means 4G; getGeneration reports any other value as 5G.
     */
    public int generation = 1;
    public int pci = -1;
    public int earfcn = -1;
    public String cellName = "";
    public String operatorName = "";
    public String plmn = "";
    public int frequencyKhz = -1;
    public int overrideType = -1;

    /* —— 定位样本的平均坐标 —— */
    public double lat = Double.NaN;
    public double lon = Double.NaN;
    /**
     * Running sums behind lat and lon, which stay NaN until the first addLocationSample.
     */
    private double sumLat, sumLon;
    private int sampleCount;

    public int minValue = Integer.MAX_VALUE;
    public String note = "";
    /** 手机没上报时的回退值（工参）。 */
    public int freqFallback = -1;
    /** 与基站的距离（米）。 */
    public double distanceNear = Double.NaN;   // 最近
    public double distanceFar = Double.NaN;    // 最远
    public double distanceAvg = Double.NaN;    // 平均
    public String distanceReason = "";
    public int locationCount;
    public boolean isServing;
    public boolean isLocked;
    public String label = "";

    public String typeText = "";
    public int peakRsrp = Integer.MIN_VALUE, peakRsrq = Integer.MIN_VALUE, peakSinr = Integer.MIN_VALUE,
            peakRssi = Integer.MIN_VALUE, peakLevel = Integer.MIN_VALUE;
    public SiteInfo site;
    public long sumDuration;
    public int seenCount;
    public long sumDwellMs, firstSeenAt, lastSeenAt;
    public int hits, rank, dropCount, rejectCount, retryCount, switchCount, handoverCount, stateCode;
    public int lowSignalCount, weakSignalCount, stallCount, resetCount;
    public boolean isStale;
    public int cellCount, lossCount;
    public long sumDelay;
    public int pingCount, pingLost;
    public long sumPingMs;
    public int timeoutTotal, timeoutCount;
    public long sumUnits;
    public int totalCount;
    public long sumValue;

    public String extra = "";

    /** 累加一个定位样本，平均后作为小区参考位置。 */
    void addLocationSample(double la, double lo) {
        // Example: samples (30, 120) then (32, 122) give lat 31 and lon 121.
        sumLat += la; sumLon += lo; sampleCount++;
        this.lat = sumLat / sampleCount;
        this.lon = sumLon / sampleCount;
    }

    /** 丢包率（百分比，0~100）。 */
    public double getLossRate() {
        // Example: lossCount 3 out of totalCount 200 gives 1.5; zero or negative totalCount gives
        // NaN.
        return totalCount <= 0 ? Double.NaN : lossCount * 100.0 / totalCount;
    }
    /** 手机上报值优先，回退工参值；≤0 或超出合理上限时返回 -1。 */
    public int getFrequencyKhz() {
        // The phone-reported value wins when positive, otherwise the fallback is used; e.g.
        // frequencyKhz -1 and freqFallback 20000 returns 20000 if that is within
        // CellDiagnostics.bwMaxKhz.
        int v = frequencyKhz > 0 ? frequencyKhz : freqFallback;
        if (v <= 0 || v > CellDiagnostics.bwMaxKhz) return -1;
        return v;
    }
    /** 有值时带上来源（手机上报 / 工参），没有时说明原因。 */
    public String describeFrequency() {
        int khz = getFrequencyKhz();
        if (khz <= 0) return "未提供（" + describeBandwidthLimit() + "）";
        // The source label repeats the choice made in getFrequencyKhz; if formatFrequency returns
        // empty, the raw kHz number is shown.
        String src = frequencyKhz > 0 ? "手机上报" : "工参";
        String s = BandTable.formatFrequency(khz);
        return (s.isEmpty() ? khz + " kHz" : s) + "（" + src + "）";
    }

    /** 说明为什么没有可用值：两边都没给，或者给的值超出 {@link CellDiagnostics#bwMaxKhz}。 */
    public String describeBandwidthLimit() {
        // Recomputes that choice without the upper cap, so a missing value can be told from one
        // that is too large; integer division by 1000 gives the MHz figure.
        int khz = frequencyKhz > 0 ? frequencyKhz : freqFallback;
        if (khz <= 0) return "手机与工参都没有带宽";
        return "给的 " + (khz / 1000) + " MHz 超出合理上限 " + (CellDiagnostics.bwMaxKhz / 1000)
                + " MHz（工参那一列的单位是 MHz，按 kHz 填会大 1000 倍）";
    }
    /** 超时率（百分比，0~100）。 */
    public double getTimeoutRate() {
        return timeoutTotal <= 0 ? Double.NaN : timeoutCount * 100.0 / timeoutTotal;
    }
    /** 距离的短文：有定位样本时给平均（多样本时带最近/最远），没有时写明原因。 */
    public String describeDistance() {
        // Uses locationCount, a counter separate from the sampleCount that hasLocation checks.
        if (locationCount == 0) {
            return "距离算不出" + (distanceReason == null || distanceReason.isEmpty() ? "（原因没记到）" : "：" + distanceReason);
        }
        String s = "距离平均 " + (long) Math.round(distanceAvg) + " m";
        if (locationCount > 1) {
            s += "（最近 " + (long) Math.round(distanceNear) + " / 最远 "
                    + (long) Math.round(distanceFar) + "，" + locationCount + " 个定位样本）";
        } else {
            s += "（1 个定位样本）";
        }
        return s;
    }

    public boolean hasLocation() { return sampleCount > 0; }

    /**
     * Each average has its own denominator: units over timeoutTotal, delay over cellCount, value
     * over totalCount.
     */
    public double getAvgUnits() { return timeoutTotal <= 0 ? Double.NaN : (double) sumUnits / timeoutTotal; }
    public double getAvgDelay() { return cellCount <= 0 ? Double.NaN : (double) sumDelay / cellCount; }
    public double getAvgValue() { return totalCount <= 0 ? Double.NaN : (double) sumValue / totalCount; }

    public String getDisplayName() {
        // Precedence is operatorName, then cellName, then PCI with its number.
        if (operatorName != null && !operatorName.isEmpty()) return operatorName;
        if (cellName != null && !cellName.isEmpty()) return cellName;
        return "PCI " + pci;
    }
    public String getGeneration() { return generation == 1 ? "4G" : "5G"; }
}
