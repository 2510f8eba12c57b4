/*
 * Plain mutable record of one measurement sample. A -1 in ints and longs and NaN in doubles mark
 * values not yet set, while the boxed rsrp, rsrq, sinr, cqi, rssi and ber stay null when absent.
 * The bands and channels arrays are null until assigned.
 */
package com.seltera.sentinel;

public final class CellRecord5 {
    public String extra3 = "";
    public String extra4 = "";
    public boolean valid;
    public int zValue;
    public double speed = Double.NaN;
    public long timestamp;
    public int sampleIndex, yValue;
    public String networkName = "";
    public String operatorName = "";
    public int channel = -1;

    public int cellId = -1, lacValue = -1;
    public long recordTime = -1;
    public int pciValue = -1, earfcn = -1;
    public long tacTime = -1;
    public long updateTime = -1;
    public double latitude = Double.NaN, longitude = Double.NaN;
    public double accuracy = Double.NaN;
    public double altitude = Double.NaN;

    public Integer rsrp, rsrq, sinr;
    public int levelValue = -1;
    public Integer cqi;
    public Integer rssi, ber;
    public String rat = "";
    public int bands[], channels[];

    public String extra1 = "", extra2 = "";

    public int bandValue = -1;
    public String provider = "";
}
