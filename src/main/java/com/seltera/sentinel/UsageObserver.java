/*
 * Callback pair that is notified when usage starts and stops.
 */
package com.seltera.sentinel;

public interface UsageObserver {
    void onUsageStart();

    void onUsageStop();
}
