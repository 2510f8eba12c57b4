/*
 * Forwards each coordinate callback to the panel's map view, moving the map to the reported
 * latitude and longitude.
 */
package com.seltera.sentinel;

class LocationListenerAdapter implements CoordinateCallback {
    final CellInfoPanel target;
    LocationListenerAdapter(CellInfoPanel target) {
        this.target = target;
    }

    @Override
    public void onLocation(double latitude, double longitude) {
        this.target.mapView.moveToLocation(latitude, longitude);
    }
}
