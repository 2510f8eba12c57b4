/*
 * Mutable per-cell record whose key joins plmn, cid and lac, with averages derived from running
 * totals.
 */
package com.seltera.sentinel;

public final class CellInfo6 {
    public long timestamp;
    public String plmn = "";
    public int lac = -1;
    public int lastSeen;
    public int signal;
    public int errorTotal;
    public long sampleCount;
    public long sampleTotal;
    public long lastTimestamp;
    public String name = "";
    public int band = -1;
    public int cid = -1;
    public String operator = "";
    public String rat = "";
    public int channel = -1;
    public int pci;
    public long time = -1L;

    /**
     * For example, plmn "46000", cid 12 and lac 34 give "46000:12:34".
     */
    public String key() { return plmn + ':' + cid + ':' + lac; }
    /**
     * Divides the RSRP sum lastSeen by its count sampleTotal and returns NaN when sampleTotal is 0
     * or less, so callers must test for NaN.
     */
    public double averageSignal() { return sampleTotal <= 0 ? Double.NaN : (double) lastSeen / sampleTotal; }
    /**
     * Divides sampleCount by errorTotal and returns NaN when errorTotal is 0 or less.
     */
    public double averageError() { return errorTotal <= 0 ? Double.NaN : (double) sampleCount / errorTotal; }
}
