/*
 * Holds one reading: the linked site, its value and a validity flag.
 */
package com.seltera.sentinel;

// 一次读数：对应的站 + 读数值 + 标志位
public class CellReading {
    /**
     * Defaults to NaN, so a reading that was never set can be told apart from a real 0.
     */
    public double reading = Double.NaN;
    public boolean valid;
    public SiteInfo cell;
}
