/*
 * Mutable holder for loss, RTT, jitter, score and sample counts, with no behaviour of its own.
 */
package com.seltera.sentinel;

public final class RouteSummary {
    public double lossPct;
    public double meanRtt;
    public double jitter;
    public double score;
    public int sampleCount;
    public int failCount;
    public String label = "";
}
