/*
 * Settings button 「一键后台保活设置」: each tap does the next missing step — silent audio on,
 * battery-optimisation exemption, overlay permission, then the app's system page for the vendor's
 * power items — and refreshes the four status labels.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class OneTapKeepAliveListener implements View.OnClickListener {
    final Context context;
    final TextView batteryStatus;
    final TextView locationStatus;
    final TextView silentStatus;
    final TextView floatingStatus;

    OneTapKeepAliveListener(Context context, TextView batteryStatus, TextView locationStatus,
                            TextView silentStatus, TextView floatingStatus) {
        this.context = context;
        this.batteryStatus = batteryStatus;
        this.locationStatus = locationStatus;
        this.silentStatus = silentStatus;
        this.floatingStatus = floatingStatus;
    }

    @Override
    public void onClick(View v) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            if (!AudioKeepAlive.isEnabled(context)) {
                AudioKeepAlive.setEnabled(context, true);
                AudioKeepAlive.start();
                Toast.makeText(context, "第 1 步：静音保活已打开", Toast.LENGTH_SHORT).show();
            } else if (pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                context.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + context.getPackageName())));
            } else if (!OverlayController.canDrawOverlays(context)) {
                OverlayController.setOverlayEnabled(context, true);
                OverlayController.openOverlaySettings(context);
            } else {
                Toast.makeText(context, "最后一步：在应用详情的耗电项里选「不受限制 / 允许后台运行」", Toast.LENGTH_LONG).show();
                LocationPermissions.openAppSettings(context);
            }
        } catch (Throwable t) {
            Toast.makeText(context, "打不开系统设置页：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
        SettingsScreen.refreshStatusLabels(batteryStatus, locationStatus, silentStatus, floatingStatus, context);
    }
}
