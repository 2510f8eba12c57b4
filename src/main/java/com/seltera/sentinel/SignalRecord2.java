/*
 * Holds one signal sample as public mutable fields. Text fields start empty and coordinates start
 * as NaN until set.
 */
package com.seltera.sentinel;

public final class SignalRecord2 {
    public long timestamp;
    public String carrier = "";
    public String networkType = "";
    public int rssi;
    public int cellId;
    public String cellName = "";
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public int subId;
}
