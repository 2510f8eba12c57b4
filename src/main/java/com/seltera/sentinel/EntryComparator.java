/*
 * Orders snapshots by generation, then by subscription id, then by SIM slot. Ids of zero or below
 * map to Integer.MAX_VALUE, so they sort after every positive id. For example, ids 3 and 0 put the
 * snapshot with id 3 first.
 */
package com.seltera.sentinel;

import java.util.Comparator;

class EntryComparator implements Comparator<NetworkSnapshot> {
    final CellularUsageTracker outer;

    EntryComparator(CellularUsageTracker cellStats) {
        this.outer = cellStats;
    }

    /* —— 逐字段比较：先 generation，再 subscriptionId，最后卡槽 —— */
    public int compareEntries(NetworkSnapshot m, NetworkSnapshot m2) {
        if (m.generation != m2.generation) return m.generation - m2.generation;
        int s1 = m.subscriptionId > 0 ? m.subscriptionId : Integer.MAX_VALUE;
        int s2 = m2.subscriptionId > 0 ? m2.subscriptionId : Integer.MAX_VALUE;
        if (s1 != s2) return s1 < s2 ? -1 : 1;   // 没有 subscriptionId 的排在后面
        return m.simSlot - m2.simSlot;            // 最后按卡槽
    }

    @Override
    public int compare(NetworkSnapshot o1, NetworkSnapshot o2) {
        return compareEntries(o1, o2);
    }
}
