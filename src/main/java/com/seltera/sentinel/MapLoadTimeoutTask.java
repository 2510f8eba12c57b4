/*
 * Delayed check that marks the map load as timed out unless the zoom has already settled. While
 * the map view is hidden, the task reposts itself every 9 seconds, counting on the controller's
 * loadCount. After 40 hidden checks it stops without setting any flag.
 */
package com.seltera.sentinel;

import android.util.Log;

class MapLoadTimeoutTask implements Runnable {

    final SentinelMapController host;

    final  SentinelMapController controller;

    MapLoadTimeoutTask(SentinelMapController host, SentinelMapController aController) {

        this.host = host;
        controller = aController;
    }

    @Override
    public void run() {
        if (controller.zoomSettled) return;
        // 地图视图不可见时不算超时，稍后重试（最多 40 次）
        if (controller.mapView != null && !controller.mapView.isShown()) {
            // The retry counter lives on the controller, so reposts of this same instance share
            // one budget.
            if (++controller.loadCount <= 40) controller.mapView.postDelayed(this, 9_000);
            return;
        }
        // Both flags are set together here, and nothing in this class clears them.
        controller.loadTimeoutFired = true;
        controller.needsFallback = true;
        Log.w("SentinelMap", "底图加载超时: onMapLoaded=" + controller.mapLoaded +

                " regionOk=" + controller.zoomSettled + " —— 通常是 Key 未生效（全量日志过滤 authErrLog 或 amapsdk 看 INVALID_USER_KEY）");
    }

}
