/*
 * Forwards every satellite status update unchanged to GnssSink.onSatellites.
 */
package com.seltera.sentinel;

import android.location.GnssStatus;

/** 把卫星状态交给 GnssSink 处理。 */
class GnssStatusCallback extends GnssStatus.Callback {
    final GnssSink owner;
    GnssStatusCallback(GnssSink owner) {
        this.owner = owner;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        owner.applyGnssStatus(status);
    }
}
