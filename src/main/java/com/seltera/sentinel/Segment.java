/*
 * Plain holder for signal values and cell identity, where NaN and -1 mark unset readings;
 * hasCoordinates requires both rsrp and sinr to be present.
 */
package com.seltera.sentinel;

public class Segment {
    public double rsrp = Double.NaN;
    public double sinr = Double.NaN;
    public double rsrq = Double.NaN;
    public double rssi = Double.NaN;
    public String operator = "";
    public int networkType;
    public int cellId = -1;
    public int pci = -1;
    public boolean isRoaming;

    public boolean hasSignal;
    public boolean hasData;
    boolean internalFlag;
    boolean extraFlag;

    public boolean hasCoordinates() {
        return !Double.isNaN(rsrp) && !Double.isNaN(sinr);
    }
}
