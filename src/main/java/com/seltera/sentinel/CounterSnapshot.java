package com.seltera.sentinel;

/**
 * Mutable holder for receive and transmit byte and packet counts, plus a start time and an end
 * time.
 */
final class CounterSnapshot {
    long rxBytes;
    long txBytes;
    long rxPackets;
    long txPackets;
    long startTime;
    long endTime;
}
