/*
 * Marks the controller's base map as loaded once the map finishes loading, and logs it.
 */
package com.seltera.sentinel;

import android.util.Log;

import com.amap.api.maps.AMap;

class MapLoadedListener implements AMap.OnMapLoadedListener {
    final SentinelMapController mapHolder;
    MapLoadedListener(SentinelMapController mapHolder) {
        this.mapHolder = mapHolder;
    }
    @Override
    public void onMapLoaded() {
        mapHolder.mapLoaded = true;
        Log.i("SentinelMap", "底图 onMapLoaded");
    }
}
