/*
 * Handles one location result, first setting the shared flag cb[0] so a CancelSignalTask holding
 * the same array skips cancelling; null counts a miss, otherwise a fix is counted and passed to
 * handleLocation.
 */
package com.seltera.sentinel;

import android.location.Location;

import java.util.function.Consumer;

class LocationCallback implements Consumer<Location> {
    final LocationTracker outer;
    final boolean[] cb;

    LocationCallback(LocationTracker outer, boolean[] cb) {
        this.outer = outer;
        this.cb = cb;
    }

    @Override
    public void accept(Location location) {
        cb[0] = true;
        if (location == null) {
            this.outer.stats.missCount++;
            return;
        }
        this.outer.stats.fixCount++;
        this.outer.handleLocation(location, true);
    }
}
