/*
 * Reads latitude and longitude separately from an untyped raw object.
 */
package com.seltera.sentinel;

interface CoordinateReader {
    double readLatitude(Object raw);

    double readLongitude(Object raw);
}
