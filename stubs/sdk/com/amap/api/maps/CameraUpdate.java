// Stand-in for the AMap map SDK's CameraUpdate (the vendor SDK can't be had): a camera position to move to.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }
}
