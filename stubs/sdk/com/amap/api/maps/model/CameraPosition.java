// Stand-in for the AMap map SDK's CameraPosition (the vendor SDK can't be had).
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target; this.zoom = zoom; this.tilt = tilt; this.bearing = bearing;
    }

    public static class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        public Builder() {}

        public Builder(CameraPosition p) { target = p.target; zoom = p.zoom; tilt = p.tilt; bearing = p.bearing; }

        public Builder target(LatLng t) { target = t; return this; }
        public Builder zoom(float z) { zoom = z; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
