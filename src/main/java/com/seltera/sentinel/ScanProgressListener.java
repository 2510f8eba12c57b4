/*
 * Callback for a run started from DiagnosisScreen. When it finishes it clears busy, restyles the
 * capability button and shows a toast. Each reported line is appended to the shared log buffer and
 * sets ready.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class ScanProgressListener implements TaskCallback {
    final DiagnosisScreen panel;
    ScanProgressListener(DiagnosisScreen panel) {
        this.panel = panel;
    }
    @Override public void onFinish() {
        panel.busy = false;
        panel.capabilityButton.setText("重新勘察");
        panel.capabilityButton.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999, UiFactory.ACCENT, 0.8f));
        panel.capabilityButton.setTextColor(UiFactory.ACCENT);
        Toast.makeText(panel.context, "勘察完成，结果见下方输出窗", Toast.LENGTH_SHORT).show();
    }
    @Override public void onLine(String message) {
        // 追加一行到输出窗
        panel.logBuffer.append(message).append('\n');
        // The whole buffer is set each time, so the view shows every line logged so far.
        panel.outputText.setText(panel.logBuffer.toString());
        panel.ready = true;
    }
}
