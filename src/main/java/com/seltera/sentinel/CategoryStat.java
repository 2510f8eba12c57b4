/*
 * One row of the import statistics: RAT × indoor label, rows, sites and unlocated sites.
 */
package com.seltera.sentinel;

public class CategoryStat {
    public final String label;
    public final int cellCount;
    public final int siteCount;
    public final int unlocated;

    public CategoryStat(String label, int cellCount, int siteCount, int unlocated) {
        this.label = label;
        this.cellCount = cellCount;
        this.siteCount = siteCount;
        this.unlocated = unlocated;
    }
}
