// Stand-in for the AMap map SDK's CameraUpdateFactory (the vendor SDK can't be had).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) { return new CameraUpdate(position); }
}
