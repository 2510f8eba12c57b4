/*
 * Buckets the sites of an ActiveSession into a square grid of 0.005 degrees, so a nearby-site
 * query checks only a few buckets. The constructor stores each site's list index under its grid
 * key and skips sites without coordinates. findWithin scans the query's bucket and its eight
 * neighbours. It keeps the sites whose CoordTransform distance is within radius.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class GeoGridIndex
{

    private static final double CELL_SIZE = 0.005;

    private final ActiveSession source;

    private final HashMap cellBuckets = new HashMap<>();

    GeoGridIndex(ActiveSession session)
    {
        this.source = session;
        List sites = session.sites;
        for (int i = 0; i < sites.size(); i++)
        {
            SiteInfo site = (SiteInfo) sites.get(i);
            if (!site.hasCoordinates())
            {
                continue;
            }
            long key = cellKeyOf(site.latitude, site.longitude);
            List bucket = (List) cellBuckets.get(key);
            if (bucket == null)
            {
                bucket = new ArrayList<>();
                cellBuckets.put(key, bucket);
            }
            // Indexes, not objects, are stored, so an index stays correct only while session.sites
            // keeps the same order and contents.
            bucket.add(i);
        }
    }

    private static long packCellKey(int cy, int cx)
    {
        // Masking cx stops a negative column from sign-extending over the row bits; cx -1
        // contributes 0xFFFFFFFF in the low half only.
        return ((long) cy << 32) ^ (cx & 0xFFFFFFFFL);
    }

    private static long cellKeyOf(double latitude, double longitude)
    {
        // floor rounds negatives down where a cast would round toward zero: latitude -0.001 gives
        // row -1, not 0, so cells on both sides of zero stay distinct.
        return packCellKey((int) Math.floor(latitude / CELL_SIZE), (int) Math.floor(longitude / CELL_SIZE));
    }

    List findWithin(double latitude, double longitude, double radius)
    {
        List result = new ArrayList<>();
        if (Double.isNaN(latitude))
        {
            return result;
        }
        int cy = (int) Math.floor(latitude / CELL_SIZE);
        int cx = (int) Math.floor(longitude / CELL_SIZE);
        // Only the 3x3 block around the query cell is searched, so only sites inside that block
        // can be returned, whatever the radius.
        for (int dy = -1; dy <= 1; dy++)
        {
            for (int dx = -1; dx <= 1; dx++)
            {
                List bucket = (List) cellBuckets.get(packCellKey(cy + dy, cx + dx));
                if (bucket == null)
                {
                    continue;
                }
                for (int i = 0; i < bucket.size(); i++)
                {
                    // 桶里存的是下标，回原列表取
                    SiteInfo site = (SiteInfo) source.sites.get((Integer) bucket.get(i));
                    double distance = CoordTransform.distance(latitude, longitude,
                        site.latitude, site.longitude);
                    if (!Double.isNaN(distance) && distance <= radius)
                    {
                        result.add(site);
                    }
                }
            }
        }
        return result;
    }
}
