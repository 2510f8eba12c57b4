// Stand-in for the AMap search SDK's RegeocodeRoad (the vendor SDK can't be had).
package com.amap.api.services.geocoder;

public class RegeocodeRoad {
    String name = "";

    public String getName() { return name; }
}
