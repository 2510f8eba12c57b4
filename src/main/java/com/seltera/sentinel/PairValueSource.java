package com.seltera.sentinel;

class PairValueSource implements CoordinateReader {

    @Override
    public double readLatitude(Object a) {
        return firstOf((CellAggregate) a);
    }

    @Override
    public double readLongitude(Object a) {
        return secondOf((CellAggregate) a);
    }

    public double firstOf(CellAggregate cell) {
        return cell.latitude;
    }

    public double secondOf(CellAggregate cell) {
        return cell.longitude;
    }
}
