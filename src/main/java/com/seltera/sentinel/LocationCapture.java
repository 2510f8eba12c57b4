/*
 * Stores a received location in slot 0 of the shared array, then counts down the latch. The write
 * comes first, so a thread returning from await sees the stored value.
 */
package com.seltera.sentinel;

import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

class LocationCapture implements Consumer {

    final Location[] result;
    final CountDownLatch latch;

    LocationCapture(Location[] result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    public void onLocation(Location location) {
        result[0] = location;
        latch.countDown();
    }

    @Override
    public void accept(Object o) {
        onLocation((Location) o);
    }
}
