/*
 * One band of CellBandTable: band number, LTE or NR, uplink and downlink edges in MHz, duplex
 * mode, the carriers holding it (comma-separated), their allocations and a note.
 */
package com.seltera.sentinel;

public class BandEntry {
    public final int band;
    public final boolean nr;
    public final double ulLow, ulHigh, dlLow, dlHigh;
    public final String duplex, carriers, allocation, note;

    public BandEntry(int band, boolean nr, double ulLow, double ulHigh, double dlLow, double dlHigh,
            String duplex, String carriers, String allocation, String note) {
        this.band = band;
        this.nr = nr;
        this.ulLow = ulLow;
        this.ulHigh = ulHigh;
        this.dlLow = dlLow;
        this.dlHigh = dlHigh;
        this.duplex = duplex;
        this.carriers = carriers;
        this.allocation = allocation;
        this.note = note;
    }
}
