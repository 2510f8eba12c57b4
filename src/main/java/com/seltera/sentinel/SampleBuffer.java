/*
 * Keeps up to CAP samples in a fixed ring stored column by column: each array holds one field, and
 * all arrays share the same slot index. head is the next slot to write and count is the number of
 * live entries, and slot turns a logical index (0 = oldest) into a physical slot. add records one
 * live CellSnapshot and stores strings as tag indices from CallContextRecorder; fromList fills a
 * new buffer from CellInfo2 records. dropOlderThan trims from the oldest end. Every reader goes
 * through slot, and copyTo maps the indices back to strings with getTagName.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 历史采样环：列式、预分配。最多 87600 条，满后覆盖最旧。
 *  也可用 {@link #fromList} 由一组 CellInfo2 构建只读的日志包适配器。 */
public final class SampleBuffer {
    /** 历史缓冲上限，每个列数组的长度。 */
    public static final int CAP = 87600;

    public final String name;
    public int startId = -1;
    public int endId = -1;
    public String label = "";
    /** 采样区间内是否出现过预警 */
    public boolean alerted;

    /**
     * Number of live entries, from 0 to CAP; slot needs it together with head, and dropOlderThan
     * lowers it without clearing any array data.
     */
    int count;
    private int head;              // 下一个写入槽位

    /**
     * Every column is allocated in full up front: 60 bytes per slot across all arrays, so 87600
     * slots take about 5.3 MB even when the buffer is empty.
     */
    final long[] timestamps = new long[CAP];
    final byte[] kinds = new byte[CAP];   // 0=无效样本，否则为 classifyTech 的分类（1、2，其余为 3）
    final byte[] flags = new byte[CAP];
    final int[] primaryA = new int[CAP];
    final int[] primaryB = new int[CAP];
    final int[] nameIdA = new int[CAP];
    final int[] nameIdB = new int[CAP];
    final int[] secondaryA = new int[CAP];
    final int[] secondaryB = new int[CAP];
    final int[] nameIdC = new int[CAP];
    final int[] nameIdD = new int[CAP];
    final short[] minA = new short[CAP];
    final short[] minB = new short[CAP];
    final short[] maxA = new short[CAP];
    final short[] maxB = new short[CAP];
    final float[] rateA = new float[CAP];
    final float[] rateB = new float[CAP];
    final short[] extra = new short[CAP];

    SampleBuffer(String name) {
        this.name = name;
    }

    /** 逻辑第 i 条（0=最旧） */
    private int slot(int i) {
        // Adding 2*CAP keeps the dividend non-negative, because count never exceeds CAP. Example
        // with head=5, count=3: i=0 gives 175202 % 87600 = 2. When full with head=1, i=0 gives
        // slot 1, which is the slot the next add overwrites.
        return (head - count + i + 2 * CAP) % CAP;
    }

    /** 追加一条采样；flags 位 1 表示写入 LTE 列（primary/nameIdA/nameIdB/minA/minB），
     *  位 2 表示写入 NR 列（secondary/nameIdC/nameIdD/maxA/maxB），未写入的列置 -1 / -32768。 */
    final void add(long ts, CellSnapshot cell, float lat, float lon, short acc) {
        // Writes at head, so once the ring is full this overwrites the oldest entry.
        int i = head;
        timestamps[i] = ts;
        rateA[i] = lat;
        rateB[i] = lon;
        extra[i] = acc;
        // 无效样本标记为 0，仍然写入
        int t;
        byte signalFlags = 0;
        if (!cell.complete) {
            t = 0;
        } else {
            int family = SignalStats.classifyTech(cell);
            // Any family other than 1 or 2 is stored as 3, so a valid sample never gets kind 0.
            t = family == 1 ? 1 : family == 2 ? 2 : 3;
            if (SignalStats.hasLteChannel(cell)) signalFlags |= 1;
            if (SignalStats.hasNrSignal(cell)) signalFlags |= 2;
        }
        kinds[i] = (byte) t;
        flags[i] = signalFlags;
        // alerted is only ever set here, never cleared in this class, so it stays true once any
        // flagged cell was added.
        if (cell.noSignalStable) alerted = true;
        if ((signalFlags & 1) != 0) {
            primaryA[i] = cell.servingPci; primaryB[i] = cell.servingEarfcn;
            nameIdA[i] = CallContextRecorder.getOrAddTagIndex(cell.getEcgiText()); nameIdB[i] = CallContextRecorder.getOrAddTagIndex(cell.servingCgi);
            // A missing RSRP or SINR reading is stored as -32768, so the short column can tell it
            // apart from a real value.
            Integer r = SignalStats.pickRsrp(cell, 1); minA[i] = r == null ? -32768 : (short) r.intValue();
            Integer sn = SignalStats.pickSinr(cell, 1); minB[i] = sn == null ? -32768 : (short) sn.intValue();
        } else {
            primaryA[i] = -1; primaryB[i] = -1; nameIdA[i] = -1; nameIdB[i] = -1; minA[i] = -32768; minB[i] = -32768;
        }
        if ((signalFlags & 2) != 0) {
            secondaryA[i] = cell.nrPci; secondaryB[i] = cell.nrEarfcn;
            // For NR the C index comes from getCellKey(cell) and not from a name field.
            nameIdC[i] = CallContextRecorder.getOrAddTagIndex(CallContextRecorder.getCellKey(cell));                    nameIdD[i] = CallContextRecorder.getOrAddTagIndex(cell.nrCgi);
            Integer r = SignalStats.pickRsrp(cell, 2); maxA[i] = r == null ? -32768 : (short) r.intValue();
            Integer sn = SignalStats.pickSinr(cell, 2); maxB[i] = sn == null ? -32768 : (short) sn.intValue();
        } else {
            secondaryA[i] = -1; secondaryB[i] = -1; nameIdC[i] = -1; nameIdD[i] = -1; maxA[i] = -32768; maxB[i] = -32768;
        }
        // count stops at CAP, so after that each add moves the oldest position forward along with
        // head.
        head = (head + 1) % CAP;
        if (count < CAP) count++;
    }

    /** 用 TimeComparator 排序后由一组 CellInfo2 构建只读日志包适配器；跳过空项、非正时间与重复时间。 */
    public static SampleBuffer fromList(String label, List<CellInfo2> src) {
        // A null or empty label becomes "?".
        SampleBuffer b = new SampleBuffer(label == null || label.isEmpty() ? "?" : label);
        if (src == null || src.isEmpty()) return b;
        // Sorts a copy, so the caller's list keeps its order.
        List<CellInfo2> sorted = new ArrayList<CellInfo2>(src);
        Collections.sort(sorted, new TimeComparator());
        long lastTs = Long.MIN_VALUE;
        for (int i = 0; i < sorted.size(); i++) {
            CellInfo2 s = sorted.get(i);
            if (s == null || s.timeMillis <= 0L) continue;
            // This compares only with the last kept timestamp, so it drops repeats when equal
            // times sit next to each other after sorting.
            if (s.timeMillis == lastTs) continue;
            lastTs = s.timeMillis;
            // Here the columns hold CellInfo2 fields directly (kinds=generation, flags=subType,
            // minA=rsrp and so on), which is the same layout copyTo reads back, not the LTE/NR
            // layout used by add. A null or empty string gets index -1.
            int w = b.head;
            b.timestamps[w] = s.timeMillis;
            b.kinds[w] = s.generation;
            b.flags[w] = (byte) s.subType;
            b.rateA[w] = s.latitude; b.rateB[w] = s.longitude; b.extra[w] = s.timingAdvance;
            b.primaryA[w] = s.earfcn; b.primaryB[w] = s.pci; b.nameIdA[w] = s.plmn != null && !s.plmn.isEmpty() ? CallContextRecorder.getOrAddTagIndex(s.plmn) : -1; b.nameIdB[w] = s.network != null && !s.network.isEmpty() ? CallContextRecorder.getOrAddTagIndex(s.network) : -1;
            b.minA[w] = s.rsrp; b.minB[w] = s.rsrq;
            b.secondaryA[w] = s.tac; b.secondaryB[w] = s.cellId; b.nameIdC[w] = s.operator != null && !s.operator.isEmpty() ? CallContextRecorder.getOrAddTagIndex(s.operator) : -1;                     b.nameIdD[w] = s.note != null && !s.note.isEmpty() ? CallContextRecorder.getOrAddTagIndex(s.note) : -1;
            b.maxA[w] = s.rssi; b.maxB[w] = s.sinr;
            // This advances head and count the same way as add, so with more than CAP usable
            // records only the last CAP remain.
            b.head = (w + 1) % CAP;
            if (b.count < CAP) b.count++;
        }
        return b;
    }

    /**
     * Removes entries from the oldest end while their time is below cutoff, and stops at the first
     * that is not. Example: times 10, 20, 30 with cutoff 25 bring count from 3 to 1.
     */
    final void dropOlderThan(long cutoff) {
        while (count > 0 && timestamps[slot(0)] < cutoff) count--;
    }

    /** 当前窗口内最大时间间隔与其两端时间戳：返回 {gapMs, t0, t1}。count<2 时 gap=0。 */
    public long[] largestJump() {
        long gap = 0L; long t0 = 0L; long t1 = 0L;
        // Compares neighbouring entries in logical order, and a tie keeps the earlier gap.
        // Example: times 100, 250, 300 give {150, 100, 250}; a negative dt never beats the
        // starting gap of 0.
        for (int i = 1; i < count; i++) {
            long dt = timestamps[slot(i)] - timestamps[slot(i - 1)];
            if (dt > gap) { gap = dt; t0 = timestamps[slot(i - 1)]; t1 = timestamps[slot(i)]; }
        }
        return new long[]{ gap, t0, t1 };
    }

    /** 填充条数 */
    public int size() { return count; }

    /** 最旧采样时间，无数据返回 0 */
    public long oldestTime() {
        return count == 0 ? 0L : timestamps[slot(0)];
    }

    /** 最新采样时间，无数据返回 0 */
    public long newestTime() {
        return count == 0 ? 0L : timestamps[slot(count - 1)];
    }

    /** 第 i 条是否为有效采样（类别非 0） */
    public boolean isFlagged(int i) {
        // Checks kinds, not the flags column. i is not range-checked, so callers must keep it
        // within 0..count-1.
        return kinds[slot(i)] != 0;
    }

    /** 第 i 条采样时间戳 */
    public long timeAt(int i) {
        return timestamps[slot(i)];
    }

    /** 把第 i 条拷入可复用的 CellInfo2。 */
    public void copyTo(int i, CellInfo2 out) {
        int s = slot(i);
        // Sets every field that copyTo fills, so one CellInfo2 can be reused across calls. band
        // receives the logical index i, and cellSource points back to this buffer.
        out.cellSource = this; out.band = i;
        out.timeMillis = timestamps[s]; out.generation = kinds[s]; out.subType = flags[s];
        out.earfcn = primaryA[s]; out.pci = primaryB[s];
        out.plmn = CallContextRecorder.getTagName(nameIdA[s]); out.network = CallContextRecorder.getTagName(nameIdB[s]); out.tac = secondaryA[s]; out.cellId = secondaryB[s]; out.operator = CallContextRecorder.getTagName(nameIdC[s]);                                     out.note = CallContextRecorder.getTagName(nameIdD[s]);
        out.rsrp = minA[s]; out.rsrq = minB[s]; out.rssi = maxA[s]; out.sinr = maxB[s];
        out.latitude = rateA[s]; out.longitude = rateB[s]; out.timingAdvance = extra[s];
    }
}
