/*
 * Forwards every satellite status update unchanged to LocationTracker.onSatellites.
 */
package com.seltera.sentinel;

import android.location.GnssStatus;

/** 把卫星状态交给 LocationTracker 处理。 */
class GnssStatusCallback extends GnssStatus.Callback {
    final LocationTracker owner;
    GnssStatusCallback(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        owner.onSatellites(status);
    }
}
