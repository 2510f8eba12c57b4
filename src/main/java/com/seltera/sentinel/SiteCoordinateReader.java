/*
 * Adapts SiteInfo to CoordinateReader by casting the Object and returning its latitude or
 * longitude; other types throw ClassCastException.
 */
package com.seltera.sentinel;

class SiteCoordinateReader implements CoordinateReader {
    @Override
    public double readLatitude(Object p) { return latitudeOf((SiteInfo) p); }

    @Override
    public double readLongitude(Object p) { return longitudeOf((SiteInfo) p); }

    public double latitudeOf(SiteInfo p) { return p.latitude; }

    public double longitudeOf(SiteInfo p) { return p.longitude; }
}
