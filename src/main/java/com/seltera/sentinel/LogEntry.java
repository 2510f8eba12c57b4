/*
 * One call of the call log: start time, talk time (DURATION seconds as ms) and the row id, which
 * keys the diagnosis cache.
 */
package com.seltera.sentinel;

public final class LogEntry {
    public long timeMillis;
    public long durationMs;
    public long firstSeen;
}
