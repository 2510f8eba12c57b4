/*
 * Mutable holder for one probe sample; minRtt and maxRtt start as NaN until they are set.
 */
package com.seltera.sentinel;

public final class ProbeSample {
    public int count;
    public int failures;
    public double minRtt = Double.NaN;
    public double maxRtt = Double.NaN;
    public long timeMillis;
    public String host = "";
}
