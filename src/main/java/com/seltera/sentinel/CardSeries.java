/*
 * Stores one card's time series in parallel arrays that share an index; only the first size
 * entries count. fillFromLists copies the newest points from boxed lists, and fillFromCell maps
 * cell snapshots into the same slots. Both grow the arrays through ensureCapacity first, and the
 * static readers use NaN as the missing-value marker.
 */
package com.seltera.sentinel;

import java.util.List;

public final class CardSeries {
    public boolean valid;
    public String title = "";
    public String subtitle = "";
    public long[] timestamps = new long[0];
    public float[] rssiValues = new float[0];
    public float[] rsrpValues = new float[0];
    public float[] sinrValues = new float[0];
    public float[] rsrqValues = new float[0];
    public byte[] flags = new byte[0];
    public String[] labels = new String[0];
    public int size;

    /**
     * True once any of the first size slots is not NaN; size is clamped to the array length, and a
     * null array gives false.
     */
    public static boolean hasValidFloat(float[] values, int size) {
        if (values == null) return false;
        int n = Math.min(size, values.length);
        for (int i = 0; i < n; i++) {
            if (!Float.isNaN(values[i])) return true;
        }
        return false;
    }

    /**
     * 取 float 数组中第 index 个元素（1-based），越界返回 NaN。
     */
    public static float valueAt(float[] values, int index1Based) {
        if (values == null || index1Based <= 0 || index1Based > values.length) return Float.NaN;
        return values[index1Based - 1];
    }

    private static float floatAt(List<Float> list, int idx) {
        // A null list, an index past its end or a null element all become NaN, so lists of unequal
        // length still line up.
        return (list == null || idx >= list.size()) ? Float.NaN : (list.get(idx) == null ? Float.NaN : list.get(idx));
    }

    public static void fillFromLists(CardSeries card,
                                     String title,
                                     String subtitle,
                                     List<Float> rssi,
                                     List<Float> rsrp,
                                     List<Float> sinr,
                                     List<Float> rsrq,
                                     List<Long> ts,
                                     List<String> labels,
                                     List<Byte> flags,
                                     boolean valid,
                                     int maxPoints) {
        card.title = title == null ? "" : title;
        card.subtitle = subtitle == null ? "" : subtitle;
        card.valid = valid;
        // Timestamps set the length; the other lists may be shorter and are padded with NaN, 0 or
        // empty labels.
        int n = ts == null ? 0 : ts.size();
        // 只保留最后 maxPoints 个点
        int start = n > maxPoints ? n - maxPoints : 0;
        // With 150 timestamps and maxPoints 100, start is 50 and actual is 100, so indices 50..149
        // fill slots 0..99; a maxPoints of 0 copies nothing.
        int actual = n - start;
        ensureCapacity(card, actual);
        int toIdx = 0;
        for (int fromIdx = start; fromIdx < n; fromIdx++) {
            try {
                card.timestamps[toIdx] = ts.get(fromIdx);
                card.rssiValues[toIdx] = floatAt(rssi, fromIdx);
                card.rsrpValues[toIdx] = floatAt(rsrp, fromIdx);
                card.sinrValues[toIdx] = floatAt(sinr, fromIdx);
                card.rsrqValues[toIdx] = floatAt(rsrq, fromIdx);
                Byte flag = (flags == null || fromIdx >= flags.size()) ? null : flags.get(fromIdx);
                card.flags[toIdx] = flag == null ? (byte) 0 : flag.byteValue();
                String label = (labels == null || fromIdx >= labels.size()) ? null : labels.get(fromIdx);
                card.labels[toIdx] = label == null ? "" : label;
            } catch (Throwable ignored) {
                // 数据异常时截断，只保留已填好的点
                break;
            }
            toIdx++;
        }
        // size counts only fully written slots; entries past it may still hold data from an
        // earlier fill, because the arrays are reused.
        card.size = toIdx;
    }

    private static void ensureCapacity(CardSeries card, int needed) {
        // Growth example: empty arrays that need 10 become 64 long; arrays of 64 that need 80
        // become max(80, 64 + 32 + 64) = 160.
        if (card.timestamps.length >= needed) return;
        int next = Math.max(needed, card.timestamps.length + (card.timestamps.length / 2) + 64);
        // All seven arrays are replaced together and the old contents are not copied, so callers
        // must refill every slot after growing.
        card.timestamps = new long[next];
        card.rssiValues = new float[next];
        card.rsrpValues = new float[next];
        card.sinrValues = new float[next];
        card.rsrqValues = new float[next];
        card.flags = new byte[next];
        card.labels = new String[next];
    }

    /** 最后一条有效数值（从尾部往前找第一个非 NaN），没有返回 NaN */
    public static double lastValidValue(float[] values, int size) {
        // Precondition: values is non-null and size is at most its length; size 0 returns NaN at
        // once.
        for (int i = size - 1; i >= 0; i--) {
            if (!Float.isNaN(values[i])) return values[i];
        }
        return Double.NaN;
    }

    /** 检查 flags 是否包含指定标志位（1-based）。空数组/越界返回 false */
    public static boolean hasFlag(byte[] flags, int index1Based, int mask) {
        if (flags == null || index1Based <= 0 || index1Based > flags.length) return false;
        // mask is tested with bitwise AND, so any overlapping bit counts; for example, flags 3
        // with mask 2 is true.
        return (flags[index1Based - 1] & mask) != 0;
    }

    /** 检查 flags 是否有任意样本包含指定标志位 */
    public static boolean anyFlagSet(byte[] flags, int size, int mask) {
        if (flags == null) return false;
        int n = Math.min(size, flags.length);
        for (int i = 0; i < n; i++) {
            if ((flags[i] & mask) != 0) return true;
        }
        return false;
    }

    /**
     * Rebuilds the series from a snapshot's cell list, one slot per cell in list order. valid is
     * always cleared, and a null snapshot leaves empty titles and size 0.
     */
    public static void fillFromCell(CardSeries card, CellSnapshot3 cell) {
        if (card == null) return;
        card.title = cell == null ? "" : "卡" + cell.version + (cell.source == null || cell.source.isEmpty() ? "" : " " + cell.source);
        card.subtitle = cell == null ? "" : "卡" + cell.version;
        card.valid = false;
        if (cell == null) {
            card.size = 0;
            return;
        }
        List<CellSnapshot2> cells = cell.cells;
        ensureCapacity(card, cells.size());
        int count = 0;
        for (int i = 0; i < cells.size(); i++) {
            CellSnapshot2 s = cells.get(i);
            boolean lte = "LTE".equals(s.networkType);
            boolean nr = "NR".equals(s.networkType);
            // selected holds when a cellId or eci is present, or for any NR entry; an NR cell with
            // neither gets flags 2, and an LTE cell with an eci gets 3.
            boolean selected = s.cellId != null || s.eci != null || nr;
            card.timestamps[count] = s.timestampMs;
            // The rssi slot takes pci only for non-roaming LTE entries; otherwise it is NaN.
            card.rssiValues[count] = (lte && s.pci != null && !s.isRoaming) ? s.pci : Float.NaN;
            // The rsrp slot prefers cellId and falls back to pci for NR; the rsrq slot does the
            // same with eci and tac.
            card.rsrpValues[count] = s.cellId != null ? s.cellId : (nr && s.pci != null ? s.pci : Float.NaN);
            card.sinrValues[count] = (lte && s.tac != null) ? s.tac : Float.NaN;
            card.rsrqValues[count] = s.eci != null ? s.eci : (nr && s.tac != null ? s.tac : Float.NaN);
            // flags：bit0 lte, bit1 selected
            card.flags[count] = (byte) ((lte ? 1 : 0) | (selected ? 2 : 0));
            card.labels[count] = s.operatorName == null ? "" : s.operatorName;
            count++;
        }
        card.size = count;
    }

    public CardSeries() {
    }
}
