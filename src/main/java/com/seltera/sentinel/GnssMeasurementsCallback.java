/*
 * Forwards each GNSS measurement event to LocationTracker.onMeasurements; status changes are
 * ignored.
 */
package com.seltera.sentinel;

import android.location.GnssMeasurementsEvent;

/** 把 GNSS 测量数据交给 LocationTracker 处理。 */
class GnssMeasurementsCallback extends GnssMeasurementsEvent.Callback {
    final LocationTracker owner;
    GnssMeasurementsCallback(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        owner.onMeasurements(event);
    }

    @Override
    public void onStatusChanged(int status) {}
}
