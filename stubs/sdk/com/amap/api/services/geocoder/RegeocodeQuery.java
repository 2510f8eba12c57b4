// Stand-in for the AMap search SDK's RegeocodeQuery (the vendor SDK can't be had).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;
    final String coordType;

    public RegeocodeQuery(LatLonPoint point, float radius, String coordType) {
        this.point = point; this.radius = radius; this.coordType = coordType;
    }
}
