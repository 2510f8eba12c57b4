/*
 * Sets the battery optimization status text on its owner's statusView.
 */
package com.seltera.sentinel;

/**
 * 把电池优化状态文字刷新到 statusView。
 */
class TextUpdater implements Runnable {
    final BatteryExemptClick owner;

    TextUpdater(BatteryExemptClick owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The status is read fresh each run, so it reflects the current setting.
        owner.statusView.setText(SettingsScreen.getBatteryOptimizationStatus(owner.context));
    }
}
