/*
 * One row of BandCatalog's terminal-category table: generation, category name, theoretical
 * downlink and uplink peaks (Mbps, as text) and a note.
 */
package com.seltera.sentinel;

public class CategoryRow {
    public final String generation, name, dlPeak, ulPeak, note;

    public CategoryRow(String generation, String name, String dlPeak, String ulPeak, String note) {
        this.generation = generation;
        this.name = name;
        this.dlPeak = dlPeak;
        this.ulPeak = ulPeak;
        this.note = note;
    }
}
