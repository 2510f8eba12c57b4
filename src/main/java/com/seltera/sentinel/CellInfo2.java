/*
 * One call-context / sample row as SampleLoader, SampleBuffer and CallContextRecorder pass it
 * around. 4G values: earfcn (PCI), pci (ARFCN), plmn (cell), network (band), rsrp, rsrq (SINR);
 * 5G values: tac (PCI), cellId (ARFCN), operator (cell), note (band), rssi (SS-RSRP), sinr;
 * timingAdvance holds the speed in km/h. Short values use -32768 for "missing".
 */
package com.seltera.sentinel;

public class CellInfo2 {
    public long timeMillis;
    /** 0 none, 1 4G, 2 5G, 3 other. */
    public byte generation;
    /** Bit 1: 4G values present, bit 2: 5G values present. */
    public int subType;
    public int earfcn = -1, pci = -1, tac = -1, cellId = -1, band;
    public String plmn = "", network = "", operator = "", note = "";
    public short rsrp = -32768, rsrq = -32768, rssi = -32768, sinr = -32768, timingAdvance = -32768;
    public float latitude = Float.NaN, longitude = Float.NaN;
    /** The ring buffer this row was copied from (SampleBuffer.copyTo). */
    public SampleBuffer cellSource;

    public String getGenerationName() {
        switch (generation) {
            case 1: return "4G";
            case 2: return "5G";
            case 3: return "非 4G/5G";
            default: return "";
        }
    }

    public boolean hasGeneration() {
        return generation != 0;
    }

    public boolean hasCoordinates() {
        return !Float.isNaN(latitude) && !Float.isNaN(longitude);
    }

    public boolean hasTimingAdvance() {
        return timingAdvance != -32768;
    }
}
