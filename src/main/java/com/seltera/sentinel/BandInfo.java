/*
 * One row of BandCatalog's rate table: a carrier's 4G or 5G bands with typical and peak downlink
 * and uplink rates (Mbps, as text) and a note.
 */
package com.seltera.sentinel;

public class BandInfo {
    public final String carrier, generation, bands, typDl, typUl, peakDl, peakUl, note;

    public BandInfo(String carrier, String generation, String bands, String typDl, String typUl,
            String peakDl, String peakUl, String note) {
        this.carrier = carrier;
        this.generation = generation;
        this.bands = bands;
        this.typDl = typDl;
        this.typUl = typUl;
        this.peakDl = peakDl;
        this.peakUl = peakUl;
        this.note = note;
    }
}
