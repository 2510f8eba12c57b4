/*
 * Coordinate accessor whose objects are String keys into a map of double arrays; each coordinate
 * is element 0 or 1 divided by element 4 of that key's array.
 */
package com.seltera.sentinel;

import java.util.Map;

class MapValueSource implements CoordinateReader {

    final Map valuesByKey;

    MapValueSource(Map valuesByKey) {
        this.valuesByKey = valuesByKey;
    }

    @Override
    public double readLatitude(Object a) {
        return latitudeOf((String) a);
    }

    @Override
    public double readLongitude(Object a) {
        return longitudeOf((String) a);
    }

    public double latitudeOf(String key) {
        // E.g. the array {60, 240, 0, 0, 2} gives latitude 30 and longitude 120; a key missing
        // from the map throws NullPointerException.
        return ((double[]) valuesByKey.get(key))[0] / ((double[]) valuesByKey.get(key))[4];
    }

    public double longitudeOf(String key) {
        return ((double[]) valuesByKey.get(key))[1] / ((double[]) valuesByKey.get(key))[4];
    }
}
