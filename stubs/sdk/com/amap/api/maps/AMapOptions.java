// Stand-in for the AMap map SDK's AMapOptions (the vendor SDK can't be had): holds the view options the app sets.
package com.amap.api.maps;

public class AMapOptions {
    public static final int LOGO_POSITION_BOTTOM_LEFT = 0;
    boolean gestures = true;
    int logoPosition;

    public AMapOptions zoomControlsEnabled(boolean on) { return this; }
    public AMapOptions compassEnabled(boolean on) { return this; }
    public AMapOptions scaleControlsEnabled(boolean on) { return this; }
    public AMapOptions zoomGesturesEnabled(boolean on) { gestures &= on; return this; }
    public AMapOptions scrollGesturesEnabled(boolean on) { gestures &= on; return this; }
    public AMapOptions rotateGesturesEnabled(boolean on) { return this; }
    public AMapOptions tiltGesturesEnabled(boolean on) { return this; }
    public AMapOptions logoPosition(int position) { logoPosition = position; return this; }
}
