// Stand-in for the AMap search SDK's GeocodeSearch (the vendor's geocoding server can't be reached): every
// reverse-geocode query is answered through the listener, on a worker thread, with the SDK's own
// "no network" error code 1806 and no result.
package com.amap.api.services.geocoder;

import android.content.Context;

public class GeocodeSearch {
    /** The SDK's error code for a failed http/socket connection. */
    public static final int CODE_NO_NETWORK = 1806;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);
        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private volatile OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {}

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) { this.listener = listener; }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        if (l == null) return;
        new Thread(new Runnable() {
            @Override public void run() { l.onRegeocodeSearched(null, CODE_NO_NETWORK); }
        }, "geocode-stand-in").start();
    }
}
