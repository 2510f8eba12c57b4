/*
 * Maps timestamps to and from per-mille positions in a window. The window starts at computeStart
 * and ends at the clamped maxLabelTs. Every method recomputes both ends from the same three
 * inputs, so callers must pass identical minTs, maxLabelTs and intervalMs to each call to get
 * consistent results.
 */
package com.seltera.sentinel;

/**
 * Range math for a window that starts one interval after a start timestamp
 * and ends at an end timestamp. Positions inside the window are given in
 * thousandths (0..1000).
 *
 * <p>This class does no UI; it just returns numbers and predicates.
 */
public final class TimeRange {
    public static final int SCALE_PERMILLE = 1000;

    private TimeRange() {}

    /**
     * Start of the window: {@code minTs} plus one interval, capped at
     * {@code maxLabelTs}.
     *
     * @param minTs      start timestamp; may be 0 / negative to mean "no data"
     * @param maxLabelTs end timestamp; may be 0 / negative to mean "no data"
     * @param intervalMs interval in milliseconds; if non-positive 1 ms is used
     * @return the start, or 0 when there is no data
     */
    public static long computeStart(long minTs, long maxLabelTs, long intervalMs) {
        // Example: minTs 1000, maxLabelTs 5000 and interval 500 give a start of 1500.
        if (minTs <= 0L || maxLabelTs <= 0L) return 0L;
        long step = intervalMs > 0L ? intervalMs : 1L;
        // The cap makes the start equal the end when minTs is within one interval of it; for
        // example, minTs 4800 gives 5000, which is an empty window.
        return Math.min(minTs + step, maxLabelTs);
    }

    /**
     * True iff the window between the computed start and the clamped end
     * is longer than zero.
     */
    public static boolean hasRange(long minTs, long maxLabelTs, long intervalMs) {
        // A non-positive minTs with a positive maxLabelTs makes the start 0, so the window then
        // runs from 0 to maxLabelTs.
        return clampNonNegative(maxLabelTs) - computeStart(minTs, maxLabelTs, intervalMs) > 0L;
    }

    /**
     * Position of {@code ts} in the window in thousandths, clamped to
     * 0..1000. Returns 1000 (right edge) when there is no usable range.
     */
    public static int ratioPermille(long minTs, long maxLabelTs,
                                    long intervalMs, long ts) {
        long start = computeStart(minTs, maxLabelTs, intervalMs);
        long endMs = clampNonNegative(maxLabelTs);
        if (endMs <= start) return SCALE_PERMILLE;
        // With start 1500 and end 5000, ts 3250 gives 1750/3500 = 0.5, so 500; timestamps outside
        // the window clamp to 0 or 1000.
        double ratio = (double) (ts - start) / (double) (endMs - start);
        return (int) Math.round(Math.max(0d, Math.min(1d, ratio))
            * SCALE_PERMILLE);
    }

    /**
     * Returns {@code ts}, or 0 when it is zero or negative.
     */
    public static long clampNonNegative(long ts) {
        return ts > 0L ? ts : 0L;
    }

    /**
     * Timestamp at {@code scalePermille} thousandths of the window, with the
     * scale clamped to 0..1000. Returns the end when the window is empty.
     */
    public static long interpolate(long minTs, long maxLabelTs,
                                   long intervalMs, int scalePermille) {
        long start = computeStart(minTs, maxLabelTs, intervalMs);
        long end = clampNonNegative(maxLabelTs);
        if (end <= start) return end;
        // Clamp scale to 0..1000.
        int scaled = scalePermille < 0 ? 0 : (Math.min(scalePermille, SCALE_PERMILLE));
        double fraction = scaled / (double) SCALE_PERMILLE;
        // Example: start 1500, end 5000 and scale 250 give 1500 + round(3500 * 0.25) = 2375.
        return start + Math.round((end - start) * fraction);
    }
}
