/*
 * Flips the simulated-parameters display setting, then redraws map overlays and content and shows
 * a toast.
 */
package com.seltera.sentinel;

import android.content.Context;

/**
 * 切换模拟工参的显示开关，刷新界面并提示结果。
 */
class ToggleSimulatorVisibility implements Runnable {
    final CellInfoPanel host;
    final Context context;

    ToggleSimulatorVisibility(CellInfoPanel host, Context context) {
        this.host = host;
        this.context = context;
    }

    @Override
    public void run() {
        boolean show = CollectManager.isShowEnabled(context);
        // Writes the negation of the value read above.
        CollectManager.setShowEnabled(context, !show);
        host.updateMapOverlays();
        host.refreshContent();
        // The toast text is chosen from the flag as read before the toggle.
        host.showToast(show
            ? "模拟工参已隐藏（数据还在，再点一下回来）"
            : "模拟工参已显示");
    }
}
