/*
 * Runnable that marks the owner's survey as finished: it clears busy, turns the aggregate
 * bottom-bar button back into an outlined accent "重新勘察" button and shows a short toast.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class ScanResetRunnable implements Runnable {
    final HostCallbackBridge holder;

    ScanResetRunnable(HostCallbackBridge holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.owner.busy = false;
        holder.owner.aggregateButton.setText("重新勘察");
        holder.owner.aggregateButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.ACCENT, 0.8f));
        holder.owner.aggregateButton.setTextColor(UiFactory.ACCENT);
        Toast.makeText(holder.owner.context, "勘察完成，结果见下方输出窗", Toast.LENGTH_SHORT).show();
    }
}
