/*
 * Status callback for DiagnosisScreen: onFinish marks the check finished and restores the button,
 * and onMessage appends log lines to the output.
 */
package com.seltera.sentinel;

import android.widget.Toast;

/**
 * DiagnosisScreen 的 StatusCallback：
 *   · onFinish：自检跑完 → 重置 busy → 按钮复位为"重新自检" → Toast 引导查输出
 *   · onMessage：每条日志行追加到缓冲 → 输出区 setText → ready=true
 */
class DiagnosticCallback implements StatusCallback {
    final DiagnosisScreen owner;

    DiagnosticCallback(DiagnosisScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        // Clearing busy here lets the self-check be started again.
        owner.busy = false;
        owner.selfCheckButton.setText("重新自检");
        // 999 as the radius makes a fully rounded pill background.
        owner.selfCheckButton.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999.0F));
        owner.selfCheckButton.setTextColor(0xFFFFFFFF);
        Toast.makeText(owner.context, "自检完成，结果见下方输出窗",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMessage(String line) {
        owner.logBuffer.append(line).append('\n');
        // The whole buffer is set each time, so the output shows every line so far.
        owner.outputText.setText(owner.logBuffer.toString());
        // Set once any line has arrived.
        owner.ready = true;
    }
}
