/*
 * Coordinate reader for CellAggregate; any other object type makes both casts throw.
 */
package com.seltera.sentinel;

/** 取 CellAggregate 的纬度和经度。 */
class PointAccessor implements CoordinateReader {
    @Override public double readLatitude(Object v) { return ((CellAggregate) v).latitude; }
    @Override public double readLongitude(Object v) { return ((CellAggregate) v).longitude; }
}
