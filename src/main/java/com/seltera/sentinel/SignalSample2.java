/*
 * Mutable holder for one signal sample; minRtt, maxRtt and sinr start as NaN until they are set.
 */
package com.seltera.sentinel;

public final class SignalSample2 {
    public int count;
    public double minRtt = Double.NaN;
    public double maxRtt = Double.NaN;
    public double sinr = Double.NaN;
    public long timeMillis;
    public String label = "";
    public String cellId = "";
    public String note = "";
}
