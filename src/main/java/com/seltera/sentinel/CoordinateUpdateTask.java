/*
 * Deferred zoom calibration. It calls calibrateZoom unless the controller is already calibrated
 * and lng lies within 0.001 of lastWebZoom. The constructor takes lng first, while calibrateZoom
 * receives lat first.
 */
package com.seltera.sentinel;

class CoordinateUpdateTask implements Runnable {
    final SentinelMapController owner;

    final double lng;

    final double lat;

    CoordinateUpdateTask(SentinelMapController owner, double lng, double lat) {
        this.owner = owner;
        this.lng = lng;
        this.lat = lat;
    }

    @Override
    public void run() {
        if (!owner.zoomCalibrated || !(Math.abs(lng - owner.lastWebZoom) < 0.001)) {
            owner.calibrateZoom(lat, lng);
        }
    }
}
