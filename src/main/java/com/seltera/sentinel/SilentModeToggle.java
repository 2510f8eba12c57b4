/*
 * On click, flips the stored silent keep-alive setting, starts or stops AudioKeepAlive to match,
 * then refreshes the label and shows a short toast.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** 静音保活开关点击回调：切换开关，刷新标签并提示。 */
class SilentModeToggle implements View.OnClickListener {
    final Context context;
    final TextView label;
    SilentModeToggle(Context context, TextView label) { this.context = context; this.label = label; }
    @Override public void onClick(View v) {
        // The new state is the inverse of the stored one, and it is saved before start or stop
        // runs.
        boolean wasOn = AudioKeepAlive.isEnabled(context);
        boolean nowOn = !wasOn;
        AudioKeepAlive.setEnabled(context, nowOn);
        if (nowOn) AudioKeepAlive.start(); else AudioKeepAlive.stop();
        // 刷新标签文案与颜色
        label.setText(SettingsScreen.getSilentKeepAliveStatus(context));
        // Re-reads the stored setting to pick the colour: the good colour when enabled, the
        // primary text colour otherwise.
        label.setTextColor(AudioKeepAlive.isEnabled(context) ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        Toast.makeText(context,
                nowOn ? "\u9759\u97f3\u4fdd\u6d3b\uff1a\u5f00\uff08\u542c\u4e0d\u89c1\uff09"
                      : "\u9759\u97f3\u4fdd\u6d3b\uff1a\u5173", Toast.LENGTH_SHORT).show();
    }
}
