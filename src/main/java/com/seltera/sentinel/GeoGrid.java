/*
 * Buckets records into square latitude/longitude cells `cellSize` degrees wide and answers radius
 * queries against them in meters. `insert` reads a record's coordinates through the
 * `CoordinateReader` and appends the record to its cell's list. `hasNearby` and `findNearby` work
 * out how many cells the radius spans and visit those neighbour cells. They drop candidates with
 * cheap per-axis meter estimates, then confirm with `CoordTransform.distance`. The `cells` map is
 * the only shared state; coordinates are read again at query time.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GeoGrid {
    final double cellSize;
    /**
     * Raw map from the boxed long key built by `cellKey` to the list of records inserted into that
     * cell.
     */
    final Map cells = new HashMap();

    private final CoordinateReader coordSource;

    GeoGrid(double cellSize, CoordinateReader coordSource) {
        this.cellSize = cellSize;
        this.coordSource = coordSource;
    }

    /** Packs the cell row into the high 32 bits and the cell column into the low 32 bits. */
    private long cellKey(double lat, double lng) {
        // Records with a NaN coordinate are all filed under key 0L.
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return 0L;
        }
        // Flooring keeps cells on both sides of zero apart: with `cellSize` 0.01, lat 31.234 gives
        // row 3123, while lat -0.005 gives row -1, not 0.
        int row = (int) Math.floor(lat / this.cellSize);
        int col = (int) Math.floor(lng / this.cellSize);
        // Masking the column stops a negative column's sign bits from overwriting the row; row 1,
        // column -1 gives 0x00000001FFFFFFFF.
        return (((long) row) << 32) | (((long) col) & 0xffffffffL);
    }

    void insert(Object record) {
        long key = cellKey(this.coordSource.readLatitude(record), this.coordSource.readLongitude(record));
        List bucket = (List) this.cells.get(key);
        // The bucket is created on first use; inserting the same record twice stores it twice.
        if (bucket == null) {
            bucket = new ArrayList();
            this.cells.put(key, bucket);
        }
        bucket.add(record);
    }

    // 111320.0 is roughly the number of meters per degree of latitude.
    boolean hasNearby(Object record, double lat, double lng, double radius) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return false;
        }
        // Converts the radius to degrees of longitude, with the cosine clamped at 0.1 so the
        // divisor never nears zero at high latitude; at lat 60 (cos 0.5) a 500 m radius is about
        // 0.009 degrees.
        double lngRadius = radius / (111320.0 * Math.max(0.1, Math.cos(Math.toRadians(lat))));
        // Cells the radius reaches north or south; radius 500 with `cellSize` 0.001 gives
        // ceil(4.49) = 5.
        int latSpan = (int) Math.ceil(radius / 111320.0 / this.cellSize);
        int lngSpan = (int) Math.ceil(lngRadius / this.cellSize);
        // The larger span bounds a square of rings around the centre cell.
        int span = Math.max(latSpan, lngSpan);
        // Rings are searched outward, so a match near the centre returns before outer cells are
        // read.
        for (int ring = 0; ring <= span; ring++) {
            for (int ringR = -ring; ringR <= ring; ringR++) {
                for (int ringC = -ring; ringC <= ring; ringC++) {
                    // Only the border cells of each ring are visited: ring 0 is the centre cell,
                    // ring 1 its 8 neighbours, ring 2 the next 16.
                    if (Math.max(Math.abs(ringR), Math.abs(ringC)) == ring) {
                        List bucket = (List) cells.get(
                                cellKey(lat + ringR * cellSize, lng + ringC * cellSize));
                        if (bucket != null) {
                            for (Object candidate : bucket) {
                                // Identity comparison skips the query record itself when it is
                                // stored in the grid.
                                if (candidate == record) continue;
                                // Cheap rejection on the north-south gap in meters before the full
                                // distance call.
                                if (Math.abs(coordSource.readLatitude(candidate) - lat) * 111320.0 > radius)
                                    continue;
                                // Same rejection for the east-west gap, scaled by the clamped
                                // cosine of the query latitude.
                                if (Math.abs(coordSource.readLongitude(candidate) - lng)
                                        * 111320.0
                                        * Math.max(0.1, Math.cos(Math.toRadians(lat)))
                                        > radius) continue;
                                // The final check is inclusive, so a candidate exactly `radius`
                                // meters away counts.
                                if (CoordTransform.distance(lat, lng,
                                        coordSource.readLatitude(candidate),
                                        coordSource.readLongitude(candidate)) <= radius) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Returns the records other than {@code record} within {@code radius} meters. */
    List findNearby(Object record, double lat, double lng, double radius) {
        // Returns an empty list, never null, when the query point has a NaN coordinate.
        List out = new ArrayList();
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return out;
        }
        double lngRadius = radius / (111320.0 * Math.max(0.1, Math.cos(Math.toRadians(lat))));
        int latSpan = (int) Math.ceil(radius / 111320.0 / this.cellSize);
        int lngSpan = (int) Math.ceil(lngRadius / this.cellSize);
        // Scans the full rectangle of cells once and collects every match; `latSpan` 5 and
        // `lngSpan` 10 read 11 × 21 = 231 cells.
        for (int ringR = -latSpan; ringR <= latSpan; ringR++) {
            for (int ringC = -lngSpan; ringC <= lngSpan; ringC++) {
                long key = cellKey(lat + ringR * this.cellSize, lng + ringC * this.cellSize);
                List bucket = (List) this.cells.get(key);
                if (bucket == null) continue;
                for (Object candidate : bucket) {
                    if (candidate == record) continue;
                    double dy = Math.abs(this.coordSource.readLatitude(candidate) - lat) * 111320.0;
                    if (dy > radius) continue;
                    double dx = Math.abs(this.coordSource.readLongitude(candidate) - lng)
                            * 111320.0 * Math.max(0.1, Math.cos(Math.toRadians(lat)));
                    if (dx > radius) continue;
                    double d = CoordTransform.distance(lat, lng,
                            this.coordSource.readLatitude(candidate),
                            this.coordSource.readLongitude(candidate));
                    if (d <= radius) out.add(candidate);
                }
            }
        }
        return out;
    }
}
