/*
 * Holds one measurement's flags and value; `measuredValue` starts as NaN, and `hasValue` is true
 * only once a number has been stored.
 */
package com.seltera.sentinel;

public final class CellMeasurement {
    public SiteInfo sample;
    public boolean isPrimary;
    public boolean isSecondary;
    public boolean isStale;
    public boolean isRoaming;
    public int level;
    public double measuredValue = Double.NaN;
    public boolean selected;

    public boolean hasValue() {
        return !Double.isNaN(this.measuredValue);
    }
}
