/*
 * Splits a time series of samples into runs that share the same label, each a NetSegment with a
 * time span, a 5G-majority flag and a continued mark. buildSegments returns a new list from boxed
 * lists. fillSegments refills a caller's list from arrays, reusing its objects in order. Both then
 * fold segments shorter than one second into the segment after them.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class NetSegment {
    public static final int FLAG_4G = 1;
    public static final int FLAG_5G = 2;
    private static final long SHORT_GAP_MS = 1000L;
    public long startMs;
    public long endMs;
    public String label = "";
    public boolean fiveG;
    public boolean continued;

    private NetSegment() {
    }

    /**
     * Null entries are skipped, and a strict majority of bit 2 is needed. With 3 known entries and
     * 2 flagged, 4 > 3 gives true; with 2 known and 1 flagged, 2 > 2 fails, so ties read as 4G.
     */
    private static boolean majorityFlagList(List<Byte> flags, int start, int end) {
        if (flags == null) {
            return false;
        }
        int known = 0;
        int fiveGCount = 0;
        for (int i = start; i <= end && i < flags.size(); i++) {
            Byte value = flags.get(i);
            if (value != null) {
                known++;
                if ((value & 2) != 0) {
                    fiveGCount++;
                }
            }
        }
        if (known > 0 && fiveGCount * 2 > known) {
            return true;
        }
        return false;
    }

    /**
     * Same strict-majority rule, but every array entry counts as known; entries past the array end
     * are ignored.
     */
    private static boolean majorityFlagArray(byte[] flags, int start, int end) {
        if (flags == null) {
            return false;
        }
        int known = 0;
        int fiveGCount = 0;
        for (int i = start; i <= end && i < flags.length; i++) {
            known++;
            if ((flags[i] & 2) != 0) {
                fiveGCount++;
            }
        }
        if (known > 0 && fiveGCount * 2 > known) {
            return true;
        }
        return false;
    }

    /**
     * Walks backward from the second-to-last entry, so removals don't shift indices still to be
     * visited, and the last segment is never merged. For [A 0–500, B 500–800, C 800–5000], B folds
     * into C (start 500), then A folds into C (start 0, continued true).
     */
    private static void mergeShortSegments(List<NetSegment> list) {
        if (list.size() < 2) {
            return;
        }
        for (int i = list.size() - 2; i >= 0; i--) {
            NetSegment segment = list.get(i);
            if (isShort(segment.startMs, segment.endMs)) {
                if (i + 1 < list.size()) {
                    NetSegment next = list.get(i + 1);
                    next.startMs = segment.startMs;
                    if (segment.continued) {
                        next.continued = true;
                    }
                } else {
                    list.get(i - 1).endMs = segment.endMs;
                }
                list.remove(i);
            }
        }
    }

    private static boolean sameText(String left, String right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    public static List<NetSegment> buildSegments(List<Long> nowMs, List<String> nowText, List<Byte> nowType) {
        List<NetSegment> result = new ArrayList<>();
        if (nowMs == null || nowText == null || nowMs.isEmpty() || nowText.size() != nowMs.size()) {
            return result;
        }
        int size = nowMs.size();
        long fileEndMs = nowMs.get(size - 1);
        int index = 0;
        while (index < size) {
            String label = nowText.get(index);
            int end = index;
            // Extends the run while the next label matches; sameText treats two nulls as equal.
            while (end + 1 < size && sameText(nowText.get(end + 1), label)) {
                end++;
            }
            NetSegment segment = new NetSegment();
            segment.label = label == null ? "" : label;
            // Only the first segment is marked continued, because its span may have begun before
            // the first sample; durationText then prefixes ≥.
            segment.continued = index == 0;
            // Segment borders sit halfway between neighbouring samples
            segment.startMs = index == 0 ? nowMs.get(index) : (nowMs.get(index - 1) + nowMs.get(index)) / 2L;
            // The last segment ends exactly at the last sample time. For example, samples at 1000
            // and 2000 with a label change between them get a border at 1500.
            segment.endMs = end == size - 1 ? fileEndMs : (nowMs.get(end) + nowMs.get(end + 1)) / 2L;
            segment.fiveG = majorityFlagList(nowType, index, end);
            result.add(segment);
            index = end + 1;
        }
        mergeShortSegments(result);
        return result;
    }

    /**
     * Only the first nowLen samples are used. A missing nowText, or an index past its end, gives a
     * null label that becomes "", and a null nowType leaves fiveG false. Extra list entries are
     * trimmed from the end before merging.
     */
    public static void fillSegments(long[] nowMs, int nowLen, String[] nowText, byte[] nowType, List<NetSegment> reuse) {
        if (nowMs == null || nowLen < 1) {
            reuse.clear();
            return;
        }
        int lastIndex = nowLen - 1;
        long fileEndMs = nowMs[lastIndex];
        int reusable = reuse.size();
        int segmentCount = 0;
        int index = 0;
        while (index < nowLen) {
            String label = nowText != null && index < nowText.length ? nowText[index] : null;
            int end = index;
            while (end + 1 < nowLen && sameText(nowText != null && end + 1 < nowText.length ? nowText[end + 1] : null, label)) {
                end++;
            }
            NetSegment segment;
            if (segmentCount < reusable) {
                segment = reuse.get(segmentCount);
            } else {
                segment = new NetSegment();
                reuse.add(segment);
            }
            segment.label = label == null ? "" : label;
            segment.continued = index == 0;
            segment.startMs = index == 0 ? nowMs[index] : (nowMs[index - 1] + nowMs[index]) / 2L;
            segment.endMs = end == lastIndex ? fileEndMs : (nowMs[end] + nowMs[end + 1]) / 2L;
            segment.fiveG = majorityFlagArray(nowType, index, end);
            segmentCount++;
            index = end + 1;
        }
        while (reuse.size() > segmentCount) {
            reuse.remove(reuse.size() - 1);
        }
        mergeShortSegments(reuse);
    }

    private static boolean isShort(long startMs, long endMs) {
        return endMs - startMs < 1000L;
    }

    private static String twoDigits(long value) {
        return value < 10L ? "0" + value : String.valueOf(value);
    }

    public String durationText() {
        // Negative spans clamp to 0. 125000 ms gives "2分05秒", and 45 s gives "0分45秒".
        long seconds = Math.max(0L, endMs - startMs) / 1000L;
        String text = seconds < 60L ? "0分" + twoDigits(seconds) + "秒" : (seconds / 60L) + "分" + twoDigits(seconds % 60L) + "秒";
        return continued ? "\u2265" + text : text;
    }

    public String networkType() {
        return fiveG ? "5G" : "4G";
    }
}
