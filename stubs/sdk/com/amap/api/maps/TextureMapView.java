// Stand-in for the AMap map SDK's TextureMapView (a renderer that can't be had): an empty view holding
// the AMap camera; it draws no tiles.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class TextureMapView extends View {
    private final AMap map;
    private boolean resumed;

    public TextureMapView(Context context, AMapOptions options) {
        super(context);
        map = new AMap(this);
        map.getUiSettings().setAllGesturesEnabled(options.gestures);
    }

    public void onCreate(Bundle state) {}
    public AMap getMap() { return map; }
    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public void onDestroy() { resumed = false; map.loadedListener = null; }
    public void onLowMemory() {}
}
