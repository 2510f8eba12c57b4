/*
 * Adapts CellAggregate to CoordinateReader; pointX gives latitude and pointY gives longitude, and
 * any other object type fails the cast.
 */
package com.seltera.sentinel;

class PointValueGetter implements CoordinateReader {

    @Override
    public double readLatitude(Object obj) {
        return pointX((CellAggregate) obj);
    }

    @Override
    public double readLongitude(Object obj) {
        return pointY((CellAggregate) obj);
    }

    public double pointX(CellAggregate cellAggregate) {
        return cellAggregate.latitude;
    }

    public double pointY(CellAggregate cellAggregate) {
        return cellAggregate.longitude;
    }
}
