/*
 * Adapts location results to a Consumer. It marks the shared received flag on every callback and
 * counts null and non-null fixes in the tracker's stats.
 */
package com.seltera.sentinel;

import android.location.Location;

import java.util.function.Consumer;

class LocationCallback2 implements Consumer<Location> {
    final LocationTracker owner;

    final boolean[] received;

    LocationCallback2(LocationTracker tracker, boolean[] flags) {
        this.owner = tracker;
        this.received = flags;
    }

    public void handleLocation(android.location.Location loc) {
        received[0] = true;

        if (loc == null) {
            owner.stats.nullFixCount++;
        } else {
            owner.stats.fixCount++;

            // Only non-null fixes reach onLocation, always with true as the second argument.
            owner.onLocation(loc, true);
        }
    }

    @Override
    public void accept(Location location) {
        handleLocation(location);
    }
}
