// Stand-in for the AMap map SDK's VisibleRegion (the vendor SDK can't be had).
package com.amap.api.maps.model;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds bounds) { this.latLngBounds = bounds; }
}
