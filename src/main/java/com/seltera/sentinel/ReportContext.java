/*
 * The last seconds of a call (what decides a garbled or dropped call): sample count and mean
 * RSRP/SINR there.
 */
package com.seltera.sentinel;

public final class ReportContext {
    public long startMs;
    public long endMs;
    public int samples;
    public double rsrp = Double.NaN;
    public double sinr = Double.NaN;
}
