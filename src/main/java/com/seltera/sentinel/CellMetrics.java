/*
 * One located position of an imported table (ActiveSession.buildMetrics): first row's WGS-84 and
 * GCJ-02 position in rsrp/sinr/rsrq/rssi, its site id in operator, row count in networkType,
 * NR/LTE/indoor/outdoor flags and the TAC per RAT (-1 unknown, -2 conflicting).
 */
package com.seltera.sentinel;

public class CellMetrics {
    public double rsrp, sinr, rsrq, rssi;
    public String operator;
    public int networkType;
    public boolean hasData, hasSignal, hasIndoor, hasOutdoor, isRoaming;
    public int pci = -1, cellId = -1;
}
