// Stand-in for the AMap map SDK's AMap controller (the vendor SDK can't be had): keeps the camera and map type;
// it has no tiles, so it never reports the map as loaded.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    private final TextureMapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908, 116.397), 10f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    OnMapLoadedListener loadedListener;

    AMap(TextureMapView view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }
    public float getMinZoomLevel() { return 3f; }
    public float getMaxZoomLevel() { return 20f; }
    public void setOnMapLoadedListener(OnMapLoadedListener listener) { loadedListener = listener; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.position;
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), p.zoom));
        camera = new CameraPosition(p.target, zoom, p.tilt, p.bearing);
        view.invalidate();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public Projection getProjection() { return new Projection(camera, view.getWidth(), view.getHeight()); }

    /** Metres per screen pixel at the camera's latitude (Web Mercator, 256-pixel tiles). */
    public float getScalePerPixel() {
        return (float) (Projection.EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(camera.target.latitude)) / (256.0 * Math.pow(2, camera.zoom)));
    }
}
