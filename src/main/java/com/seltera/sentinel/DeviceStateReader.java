/*
 * Reads device and app conditions from Android system services and renders them as short labelled
 * text. describeDeviceState builds one line from screen state, the battery sticky broadcast,
 * power-save mode and the audio route. serviceStatusSummary combines the keep-alive flag, process
 * importance and battery-optimisation exemption. Every reader accepts a null Context and swallows
 * any Throwable, reporting "?" or null instead, so a missing service or a refused call never
 * reaches the caller. The class has no state and cannot be instantiated.
 */
package com.seltera.sentinel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.Locale;

final class DeviceStateReader {

    private DeviceStateReader() {}

    /**
     * 蓝牙/有线音频输出状态；未拿到任何输出设备时退回
     * isBluetoothA2dpOn / isBluetoothScoOn，仍失败则返回 "?"。
     */
    static String audioRouteName(Context ctx) {
        if (ctx == null) return "?";
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "?";
            // gotDevices becomes true once a non-null output device is listed, and it decides
            // whether the older on/off queries are consulted.
            boolean gotDevices = false;
            boolean a2dpOn = false;
            boolean scoOn = false;
            boolean auxilOn = false;
            try {
                AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (int i = 0, n = devs.length; i < n; i++) {
                    AudioDeviceInfo d = devs[i];
                    if (d == null) continue;
                    gotDevices = true;
                    int t = d.getType();
                    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) a2dpOn = true;
                    else if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) scoOn = true;
                    else if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || t == AudioDeviceInfo.TYPE_WIRED_HEADSET) auxilOn = true;
                }
            } catch (Throwable ignored) {
            }
            // A throw from getDevices alone still leaves known true and falls through to the
            // fallback; only a failing fallback yields "?".
            boolean known = true;
            // The fallback reports only Bluetooth routes, so a wired headset appears only when
            // getDevices listed it.
            if (!gotDevices) {
                try {
                    a2dpOn = am.isBluetoothA2dpOn();
                    scoOn = am.isBluetoothScoOn();
                } catch (Throwable ignored) {
                    known = false;
                }
            }
            if (!known) return "?";
            // SCO together with A2DP wins first, then SCO, then A2DP, then wired; with none of
            // them the result is "无".
            if (scoOn && a2dpOn) return "通话+音乐";
            if (scoOn) return "通话(SCO)";
            if (a2dpOn) return "音乐(A2DP)";
            if (auxilOn) return "有线";
            return "无";
        } catch (Throwable ignored) { return "?"; }
    }

    /** 本 App 是否被系统列入“忽略电池优化”白名单。 */
    private static String batteryOptimizationState(Context ctx) {
        if (ctx == null) return "?";
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return "?";
            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName()) ? "Y" : "N";
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /** 返回简短设备状态串（屏/电/充放/省电/温/蓝牙）。 */
    static String describeDeviceState(Context ctx) {
        StringBuilder sb = new StringBuilder(32);
        Boolean screenOn = isScreenInteractive(ctx);
        sb.append("屏=").append(screenOn == null ? "?" : (screenOn.booleanValue() ? "亮" : "灭"));
        int pct = -1;
        Boolean charging = null;
        Double tempC = null;
        if (ctx != null) {
            try {
                // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
                // registering anything, so nothing needs unregistering.
                Intent bi = ctx.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bi != null) {
                    int level = bi.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                    int scale = bi.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
                    // The percentage uses integer division; for example, level 180 of scale 200
                    // gives 90. A missing level or a non-positive scale leaves -1, which prints as
                    // "?".
                    pct = (level >= 0 && scale > 0) ? (level * 100 / scale) : -1;
                    int status = bi.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
                    // A missing status leaves charging null, so no suffix is added; a full battery
                    // counts as charging.
                    charging = status == -1 ? null
                            : (status == android.os.BatteryManager.BATTERY_STATUS_CHARGING
                            || status == android.os.BatteryManager.BATTERY_STATUS_FULL);
                    int tenths = bi.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE,
                            Integer.MIN_VALUE);
                    // The temperature arrives in tenths of a degree, so 312 becomes 31.2; the
                    // MIN_VALUE default marks it absent.
                    tempC = tenths == Integer.MIN_VALUE ? null : Double.valueOf(tenths / 10.0);
                }
            } catch (Throwable ignored) {
            }
        }
        sb.append(" 电=");
        if (pct < 0) {
            sb.append("?");
        } else {
            sb.append(pct).append('%');
            if (charging != null) sb.append(charging.booleanValue() ? "(充)" : "(放)");
        }
        Boolean power = isPowerSaveEnabled(ctx);
        sb.append(" 省电=").append(power == null ? "?" : (power.booleanValue() ? "开" : "关"));
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        sb.append(" 温=").append(tempC == null ? "?" : String.format(Locale.US, "%.1f", tempC) + "\u2103");
        sb.append(" 蓝牙=").append(audioRouteName(ctx));
        return sb.toString();
    }

    /**
     * Returns null for a null context, a missing service or a throw, so callers can print "?".
     */
    static Boolean isPowerSaveEnabled(Context ctx) {
        if (ctx == null) return null;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm == null ? null
                    : Boolean.valueOf(pm.isPowerSaveMode());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 当前进程的重要性标签。 */
    private static String appImportanceLabel(Context ctx) {
        if (ctx == null) return "?";
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return "?";
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills info for the calling process, so the label describes this
            // app.
            ActivityManager.getMyMemoryState(info);
            int imp = info.importance;
            if (imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return "前台";
            if (imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) return "前台服务";
            if (imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) return "可见";
            if (imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) return "服务";
            if (imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) return "缓存";
            if (imp == ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY) return "空";
            // Importance values not matched above are shown with their raw number in parentheses.
            return "其他(" + imp + ")";
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /** 屏幕交互状态：true=亮屏交互中；false=非交互；null=未知。 */
    static Boolean isScreenInteractive(Context ctx) {
        if (ctx == null) return null;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm == null ? null
                    : Boolean.valueOf(pm.isInteractive());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 简短的服务存活 + 进程重要性 + 电池优化豁免 标签串。 */
    static String serviceStatusSummary(Context ctx) {
        StringBuilder sb = new StringBuilder(28);
        // 活 is shown when KeepAliveService.isRunning returns true; the other two fields read "?"
        // when their lookups fail.
        sb.append("服务=").append(KeepAliveService.isRunning() ? "活" : "死")
          .append(" 进程=").append(appImportanceLabel(ctx))
          .append(" 豁免=").append(batteryOptimizationState(ctx));
        return sb.toString();
    }
}
