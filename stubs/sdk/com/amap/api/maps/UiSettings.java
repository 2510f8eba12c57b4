// Stand-in for the AMap map SDK's UiSettings (the vendor SDK can't be had): the gesture switch.
package com.amap.api.maps;

public class UiSettings {
    boolean allGestures = true;

    public void setAllGesturesEnabled(boolean enabled) { allGestures = enabled; }
}
