/*
 * Holds mutable per-record state; `reset` returns every field to its declared starting value,
 * including index -1 and an empty label.
 */
package com.seltera.sentinel;

final class RecordState2 {
    boolean active;
    long endTime;
    int index = -1;
    String label = "";
    NetworkSnapshot pending;
    long startTime;

    void reset() {
        this.pending = null;
        this.label = "";
        this.index = -1;
        this.startTime = 0L;
        this.endTime = 0L;
        this.active = false;
    }
}
