/*
 * Keeps the latest timestamped samples in fixed-size parallel arrays, overwriting the oldest once
 * full, and answers which value was current a given window before a time.
 */
package com.seltera.sentinel;

public final class SampleRingBuffer {
    private final long[] timestamps;
    private final double[] values;
    private int size;
    private int writeIndex;

    public SampleRingBuffer(int capacity) {
        int bounded = Math.max(2, capacity);
        timestamps = new long[bounded];
        values = new double[bounded];
    }

    public void add(long timestampMs, double value) {
        if (size < timestamps.length) {
            timestamps[size] = timestampMs;
            values[size] = value;
            size++;
            // Once filled this wraps to 0, the oldest slot: capacity 3 after three adds gives 0,
            // so the fourth add overwrites slot 0.
            writeIndex = size % timestamps.length;
        } else {
            timestamps[writeIndex] = timestampMs;
            values[writeIndex] = value;
            writeIndex = (writeIndex + 1) % timestamps.length;
        }
    }

    public double latestValueBefore(long currentTimestampMs, long windowMs) {
        long targetTimestamp = currentTimestampMs - windowMs;
        double found = Double.NaN;
        long bestTimestamp = Long.MIN_VALUE;
        for (int index = 0; index < size; index++) {
            // Walks oldest to newest; adding twice the length keeps the remainder non-negative.
            int slot = (writeIndex - size + index + timestamps.length * 2)
                    % timestamps.length;
            long timestamp = timestamps[slot];
            // Current 10000 and window 3000 give target 7000; samples at 5000, 6500 and 8000 yield
            // the 6500 value, and none at or before the target yields NaN.
            if (timestamp <= targetTimestamp && timestamp > bestTimestamp) {
                bestTimestamp = timestamp;
                found = values[slot];
            }
        }
        return found;
    }

    public long oldestTime() {
        if (size == 0) return 0L;
        int slot = (writeIndex - size + timestamps.length * 2) % timestamps.length;
        return timestamps[slot];
    }

    public void clear() {
        size = 0;
        writeIndex = 0;
    }

    public int getSize() {
        return size;
    }
}
