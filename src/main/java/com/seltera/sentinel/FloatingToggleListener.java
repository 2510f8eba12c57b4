/*
 * Click handler for the floating-window switch. If the overlay is already on, or overlay
 * permission is granted, it flips the stored flag and starts KeepAliveService when turning on.
 * Otherwise it stores the flag as on and opens the system overlay settings.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** 开关：悬浮窗 */
class FloatingToggleListener implements View.OnClickListener {
    final Context context;
    final TextView label;

    FloatingToggleListener(Context context, TextView label) {
        this.context = context;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        boolean enabled = OverlayController.isOverlayEnabled(context);
        if (enabled || OverlayController.canDrawOverlays(context)) {
            OverlayController.setOverlayEnabled(context, !enabled);
            if (!enabled) {
                KeepAliveService.start(context);
            }
            Toast.makeText(context, !enabled ? "悬浮运行：开（5 秒内出现）" : "悬浮运行：关", Toast.LENGTH_SHORT).show();
        } else {
            // The flag is stored as on before the user is sent to settings, even though permission
            // is still missing.
            OverlayController.setOverlayEnabled(context, true);
            OverlayController.openOverlaySettings(context);
        }
        // The label is refreshed in both branches from the stored flag, not from the local
        // variable.
        label.setText(SettingsScreen.getFloatingWindowStatus(context));
        label.setTextColor(OverlayController.isOverlayEnabled(context) ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
    }
}
