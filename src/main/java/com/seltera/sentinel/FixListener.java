/*
 * Location listener GnssSink registers once per provider: every delivered location goes to
 * GnssSink.applyLocation as a delivered (not cached) fix.
 */
package com.seltera.sentinel;

import android.location.Location;
import android.location.LocationListener;

class FixListener implements LocationListener {
    final GnssSink owner;

    FixListener(GnssSink owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(Location location) {
        owner.applyLocation(location, true);
    }
}
