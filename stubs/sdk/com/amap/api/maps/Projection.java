// Stand-in for the AMap map SDK's Projection (the vendor SDK can't be had): Web Mercator between the
// camera and the screen of the map view.
package com.amap.api.maps;

import android.graphics.Point;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    static final double EARTH_CIRCUMFERENCE = 40075016.686;
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera; this.width = width; this.height = height;
    }

    private double worldSize() { return 256.0 * Math.pow(2, camera.zoom); }
    private static double x(double lng) { return (lng + 180.0) / 360.0; }
    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng p) {
        double w = worldSize();
        return new Point((int) Math.round(width / 2.0 + (x(p.longitude) - x(camera.target.longitude)) * w),
                (int) Math.round(height / 2.0 + (y(p.latitude) - y(camera.target.latitude)) * w));
    }

    public LatLng fromScreenLocation(Point p) {
        double w = worldSize();
        double wx = x(camera.target.longitude) + (p.x - width / 2.0) / w;
        double wy = y(camera.target.latitude) + (p.y - height / 2.0) / w;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(0, height));
        LatLng ne = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
