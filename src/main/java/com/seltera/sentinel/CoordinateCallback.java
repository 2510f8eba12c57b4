/*
 * Receives the pixel misalignment SentinelMapController measures between the base map and the
 * self-drawn layer, so the layer can move its projection origin by that much.
 */
package com.seltera.sentinel;

interface CoordinateCallback {
    void onLocation(double dx, double dy);
}
