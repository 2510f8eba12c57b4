/*
 * Holds one cell's record and derives its PLMN from the key once, at construction.
 */
package com.seltera.sentinel;

/**
 * 一个小区的记录，键形如 PLMN-cellId。
 */
public final class CellRecord4 {

    /** 原始 key；横杠前的一段即 plmn。 */
    public final String cellKey;
    public final String plmn;
    public String networkType = "";    // LTE / NR / 其它
    public long firstSeenMillis;
    public long lastSeenMillis;
    public long durationMillis;
    public int band = -1;
    public int channel = -1;
    public String note = "";
    public double signal;
    /**
     * A null key becomes empty. plmn is the text before the first dash, but only when that dash is
     * not the first character: "310-77" gives "310", while "-77" or "77" give "".
     */
    CellRecord4(String cellKey) {
        this.cellKey = cellKey == null ? "" : cellKey;
        int dash = this.cellKey.indexOf('-');
        this.plmn = dash > 0 ? this.cellKey.substring(0, dash) : "";
    }
    public boolean hasPlmn() { return !plmn.isEmpty(); }
    public String displayCellId() { return cellKey.isEmpty() ? "本机未上报小区标识" : cellKey; }
    /**
     * Only the exact values "NR" and "LTE" map to a label; any other network type gives an empty
     * string.
     */
    public String generationLabel() {
        if ("NR".equals(networkType)) return "5G";
        if ("LTE".equals(networkType)) return "4G";
        return "";
    }
}
