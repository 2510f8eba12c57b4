/*
 * Turns user drags on a seek bar into a playback position on the panel, then syncs playback to it.
 */
package com.seltera.sentinel;

import android.widget.SeekBar;

class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

    final CellInfoPanel panel;

    SeekBarListener2(CellInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return; // 只响应用户手动拖动
        if (panel.mapView == null || !panel.mapView.isMapReady()) return; // 地图未就绪时不处理
        // Progress is read on a 0-1000 scale: a replayTotalTime() of 500 at progress 250 gives
        // distanceDone 125.
        panel.distanceDone = Math.round(panel.replayTotalTime() * (progress / 1000.0));
        panel.syncPlayback();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 开始拖动：无需额外处理
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 结束拖动：无需额外处理（进度已在 onProgressChanged 中更新）
    }
}
