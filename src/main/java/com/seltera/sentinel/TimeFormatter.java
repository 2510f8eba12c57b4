/*
 * Formats sample times as offsets from a fixed start time, and formats durations as minutes and
 * seconds.
 */
package com.seltera.sentinel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 采样时间
 */
final class TimeFormatter {

    private final long baseTime;

    TimeFormatter(long baseTime) {
        this.baseTime = baseTime;
    }

    /**
     * 把毫秒时间戳格式化为 yyyy-MM-dd HH:mm:ss。
     */
    String formatTimestamp(long millis) {
        // A new formatter on each call means no instance is shared between threads; it uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** 起始时刻加偏移（负数按 0）后格式化。 */
    String formatAtOffset(long offsetMillis) {
        return formatTimestamp(baseTime + Math.max(0, offsetMillis));
    }

    /**
     * 把时长格式化为 分:秒。
     */
    String formatDuration(long millis) {
        // A negative duration counts as zero, and minutes are not capped at 59, so 3725000 ms
        // gives "62:05".
        final long total = Math.max(0, millis) / 1000L;
        return String.format(Locale.US, "%02d:%02d", total / 60L, total % 60L);
    }
}
