/*
 * Told where MapView's projection now stands: centre latitude and longitude (GCJ-02), the Web
 * zoom level and how many pixels the projection centre sits below the view's middle.
 */
package com.seltera.sentinel;

interface BoundsCallback {
    void onBoundsChanged(double latitude, double longitude, double zoom, double pixelOffsetY);
}
