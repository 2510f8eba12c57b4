/*
 * Key for a cell in a spatial grid: equal only when the packed cell fields and both grid indices
 * match, so it can group samples in hash maps. Cells without a location all share grid index 0,0.
 */
package com.seltera.sentinel;

/** 一个格子的身份：一个小区，加上它落在哪个网格。 */
final class GridCellKey {
    final long key;   // 小区身份编成的一个数（timestamp、pci、earfcn、是否 NR）
    final int latIndex, lngIndex;   // 网格编号
    GridCellKey(CellEntry cell, boolean located, double x, double y) {
        // Packs timestamp into bits 0-27, pci into 28-38, earfcn into 39-59 and the NR flag into
        // bit 60; higher bits of each field are dropped, so values differing only there produce
        // the same key.
        key = (cell.timestamp & 0xFFFFFFFL)
                | ((cell.pci & 0x7FFL) << 28)
                | ((cell.earfcn & 0x1FFFFFL) << 39)
                | ((("NR".equals(cell.cellName)) ? 1L : 0L) << 60);
        if (located) {
            // Grid step is 0.0005 of a coordinate unit, rounded to nearest: x = 31.2304 gives
            // 62460.8, index 62461.
            latIndex = (int) Math.round(x / 0.0005);
            lngIndex = (int) Math.round(y / 0.0005);
        } else {
            latIndex = 0; lngIndex = 0;
        }
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof GridCellKey)) return false;
        GridCellKey k = (GridCellKey) o;
        return k.key == key && k.latIndex == latIndex && k.lngIndex == lngIndex;
    }

    @Override public int hashCode() {
        // Folds the 64-bit key to 32 bits, then mixes in both indices with factor 31, matching the
        // fields equals compares.
        return (int) (key ^ (key >>> 32)) * 31 * 31 + latIndex * 31 + lngIndex;
    }
}
