/*
 * Holds a list of CellSnapshot2 entries plus descriptive metadata, with queries that check whether
 * any cell has a given field or count active cells. Every query walks the whole list on each call,
 * so results always reflect the list's current contents.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class CellSnapshot3 {
    public String label = "";
    public int version = 1;
    public long startMillis;
    public long endMillis;
    public String source = "";
    public final List<CellSnapshot2> cells = new ArrayList<>();
    public String remark = "";

    public int getCellCount() { return cells.size(); }
    /**
     * Start 1000 and end 4500 give 3500; reversed or equal bounds give 0 instead of a negative
     * span.
     */
    public long getSpanMillis() { return endMillis > startMillis ? endMillis - startMillis : 0; }

    /** 至少一个小区有 RSRP 读数。 */
    public boolean hasSignalReading() {
        // Each presence query stops at the first matching cell and returns false for an empty
        // list.
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).rsrp != null) return true;
        return false;
    }

    /** 至少一个小区有非空的 cellKey。 */
    public boolean hasOperatorName() {
        for (int i = 0; i < cells.size(); i++) {
            String key = cells.get(i).cellKey;
            if (key != null && !key.isEmpty()) return true;
        }
        return false;
    }

    /** 至少一个小区是 NR (5G) 类型。 */
    public boolean isNrNetwork() {
        for (int i = 0; i < cells.size(); i++)
            if ("NR".equals(cells.get(i).networkType)) return true;
        return false;
    }

    /** 至少一个小区有 ECI 值。 */
    public boolean hasBandInfo() {
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).eci != null) return true;
        return false;
    }

    /** 至少一个小区有 PCI 值。 */
    public boolean hasTimingInfo() {
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).pci != null) return true;
        return false;
    }

    /** 至少一个小区有 TAC 值。 */
    public boolean hasNeighbourInfo() {
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).tac != null) return true;
        return false;
    }

    /** 至少一个小区有高度值。 */
    public boolean hasRegistrationInfo() {
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).altitude != null) return true;
        return false;
    }

    /** 至少一个小区有定位精度（snr 列）。 */
    public boolean hasAccuracy() {
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).snr != null) return true;
        return false;
    }

    /** 至少一个小区有 RSRQ 读数。 */
    public boolean hasQualityReading() {
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).rsrq != null) return true;
        return false;
    }

    /** isDataActive 为真的小区数量。 */
    public int countRegistered() {
        int n = 0;
        for (int i = 0; i < cells.size(); i++)
            if (cells.get(i).isDataActive) n++;
        return n;
    }

    /** 其余小区的数量。 */
    public int countUnregistered() {
        // The count is derived as total minus active, so five cells with two active give 3; the
        // list is walked again through countRegistered.
        return cells.size() - countRegistered();
    }

    /** 至少一个小区有 cellId 或 ECI。 */
    public boolean hasSecondaryCarrier() {
        for (int i = 0; i < cells.size(); i++) {
            CellSnapshot2 cc = cells.get(i);
            if (cc.cellId != null || cc.eci != null) return true;
        }
        return false;
    }
}
