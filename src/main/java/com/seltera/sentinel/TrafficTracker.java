/*
 * Splits one link's online time among cell keys. Each recordSample call measures the time since
 * the previous sample and adds it to the entry for the current cellKey, skipping gaps longer than
 * MAX_GAP_MS. getSortedEntries turns each entry's accumulated time into a percentage share, and
 * getSignificantEntries keeps the entries whose share is above MIN_SHARE_PERCENT. Example: samples
 * at 1000, 6000, 30000 and 33000 ms count 5000 and 3000 ms and skip the 24000 ms gap, so
 * totalBytes is 8000.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 单链路流量时间累计 会话  */
public final class TrafficTracker {

    /** 判定"掉线"的阈值(毫秒):相邻样本 delta_ts 超过此值不计入在线时长 */
    public static final long MAX_GAP_MS = 15_000L;

    /** 筛选链路的占比下限(不含) */
    public static final double MIN_SHARE_PERCENT = 50.0;

    /** 把各条目的 note+":"+cellKey 排序后用 '|' 拼接 */
    public static String joinEntryKeys(List list) {
        // Sorting makes the key independent of list order, so the same set of entries always joins
        // to the same string. A null list yields an empty string.
        List parts = new ArrayList();
        if (list != null) {
            for (Object o : list) {
                CellRecord4 e = (CellRecord4) o;
                parts.add(e.note + ":" + e.cellKey);
            }
        }
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (Object o : parts) {
            if (sb.length() > 0) sb.append('|');
            sb.append(o);
        }
        return sb.toString();
    }

    private final String id;
    private String label = "";

    /** key = cellKey；LinkedHashMap 保持首次出现顺序 */
    private final Map entries = new LinkedHashMap();

    private long totalBytes;      // entry 时间累计和(ms)
    private long lastTimestamp;   // 最近一个 sample 的 epoch ms
    private long startTime;       // 首个 sample 的 epoch ms,0 表示未启动

    public TrafficTracker(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public long getTotalBytes() { return totalBytes; }
    public long getStartTime() { return startTime; }
    public long getLastTimestamp() { return lastTimestamp; }

    /** 判断本 tracker 是否有真实数据（至少一个 entry 且总时长 > 0）。 */
    public boolean hasData() {
        // A tracker with only one sample has a startTime but no entries, so it reports no data.
        return totalBytes > 0L && !entries.isEmpty();
    }

    /** 记录一帧 sample:把与上一帧的时间差计入当前 cellKey 的条目 */
    public void recordSample(String newLabel, String cellKey,
                             String networkType, int band, int channel, long epochNowMillis) {
        if (newLabel != null && !newLabel.isEmpty()) {
            this.label = newLabel;
        }

        // Non-positive timestamps are ignored, but a non-empty label has already been applied.
        if (epochNowMillis <= 0L) return;

        // A lastTimestamp of 0 marks a fresh tracker, so the first real sample only sets the start
        // time.
        if (lastTimestamp == 0L) {
            // 首帧:不数 delta,只记时间戳
            lastTimestamp = epochNowMillis;
            startTime = epochNowMillis;
            return;
        }

        long delta = epochNowMillis - lastTimestamp;
        // lastTimestamp moves forward even when the delta is rejected below, so after a long gap
        // counting resumes from the new sample.
        lastTimestamp = epochNowMillis;

        // 掉线 / 时钟回跳 / 样本丢帧:不计入累计
        if (delta <= 0 || delta > MAX_GAP_MS) return;

        // A null cellKey is counted under the empty key.
        String key = (cellKey != null) ? cellKey : "";

        CellRecord4 e = (CellRecord4) entries.get(key);
        if (e == null) {
            e = new CellRecord4(key);
            entries.put(key, e);
        }
        if (e.firstSeenMillis == 0L) {
            // firstSeenMillis is set once, to the start of the first interval counted for this
            // entry.
            e.firstSeenMillis = epochNowMillis - delta;
        }
        // durationMillis always ends up holding the epoch of the latest sample counted for this
        // entry.
        e.durationMillis = epochNowMillis;
        if (networkType != null && !networkType.isEmpty()) e.networkType = networkType;
        // A negative band or a channel of zero or less keeps the value stored earlier.
        if (band >= 0) e.band = band;
        if (channel > 0) e.channel = channel;
        // lastSeenMillis adds up the counted time for this entry, and totalBytes below adds up the
        // time for all entries, so the entries always sum to the total.
        e.lastSeenMillis += delta;

        totalBytes += delta;
    }

    /** 计算各条目的累计占比(写入 entry.signal)后排序返回 */
    public List getSortedEntries() {
        List list = new ArrayList(entries.values());
        for (Object o : list) {
            CellRecord4 e = (CellRecord4) o;
            // Example: an entry with 6000 of 8000 counted ms gets signal 75.0. With no counted
            // time every share is 0.0.
            e.signal = totalBytes <= 0 ? 0.0 : (e.lastSeenMillis * 100.0) / totalBytes;
        }
        Collections.sort(list, new RecentFirstComparator(this));
        return list;
    }

    /**
     * 返回占比 > {@link #MIN_SHARE_PERCENT} (50%) 的链路集合.
     */
    public List getSignificantEntries() {
        List out = new ArrayList();
        for (Object o : getSortedEntries()) {
            CellRecord4 e = (CellRecord4) o;
            // The comparison is strict, so an entry at exactly 50% is left out. Because the shares
            // sum to 100, at most one entry can qualify.
            if (e.signal > MIN_SHARE_PERCENT) {
                out.add(e);
            }
        }
        return out;
    }
}
