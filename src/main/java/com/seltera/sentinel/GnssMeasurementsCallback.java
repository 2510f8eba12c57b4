/*
 * Forwards each GNSS measurement event to GnssSink.onMeasurements; status changes are
 * ignored.
 */
package com.seltera.sentinel;

import android.location.GnssMeasurementsEvent;

/** 把 GNSS 测量数据交给 GnssSink 处理。 */
class GnssMeasurementsCallback extends GnssMeasurementsEvent.Callback {
    final GnssSink owner;
    GnssMeasurementsCallback(GnssSink owner) {
        this.owner = owner;
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        owner.applyMeasurements(event);
    }

    @Override
    public void onStatusChanged(int status) {}
}
