/*
 * Stateless numeric helpers for barometric height and display strings. altitudeDelta uses the
 * barometric formula between two pressures; pressureAltitude applies it against the standard
 * sea-level constant; formatDuration and formatSigned turn values into short text.
 */
package com.seltera.sentinel;

import java.util.Locale;

/** 气压/时长的纯数值换算——无状态、无 UI。 */
public final class PressureMath {
    private PressureMath() {}

    /** 气压高度公式指数，约等于 1/5.255。 */
    public static final double barometricExponent = 0.1902949571836346;
    /** 气压高度公式系数（米）。 */
    public static final double altitudeScale = 44330.0;
    /** 标准海平面气压（hPa）。 */
    public static final double seaLevelPressure = 1013.25;
    public static final int sampleLimit = 5;
    public static final int historyLimit = 12;

    /** Δm = 44330 × (1 - (P/basePa)^0.19029)；任一参数不为正返回 NaN。符号：P<base → 正；P>base → 负。 */
    public static double altitudeDelta(double basePa, double pressurePa) {
        // The !(x > 0) form also rejects NaN, which a plain x <= 0 test would let through.
        if (!(basePa > 0) || !(pressurePa > 0)) return Double.NaN;
        // Equal pressures give 0; lower pressure than the base gives a positive height.
        return altitudeScale * (1.0 - Math.pow(pressurePa / basePa, barometricExponent));
    }

    /** 毫秒数 → 自然读法的时长串：<60s → "N 秒"，<1h → "M 分 SS 秒"，≥1h → "H 时 MM 分"。 */
    public static String formatDuration(long ms) {
        // Negative input is clamped to 0, giving "0 秒".
        long totalSec = ms < 0 ? 0 : ms / 1000L;
        if (totalSec < 60) return totalSec + " 秒";
        if (totalSec < 3600) {
            long m = totalSec / 60, s = totalSec % 60;
            // Example: 65000 ms gives 65 s, m=1, s=5, so "1 分 05 秒".
            return m + " 分 " + (s < 10 ? "0" : "") + s + " 秒";
        }
        long h = totalSec / 3600, mm = (totalSec % 3600) / 60;
        // Example: 3725000 ms gives 3725 s, h=1, mm=2, so "1 时 02 分"; seconds are dropped.
        return h + " 时 " + (mm < 10 ? "0" : "") + mm + " 分";
    }

    /** 带符号一位小数的数值串：正数显式加号；NaN 回破折号；不带单位。 */
    public static String formatSigned(double v) {
        // Locale.US keeps the decimal point a dot; 2.345 gives "+2.3", -0.04 gives "-0.0".
        return Double.isNaN(v) ? "—" : String.format(Locale.US, "%+.1f", v);
    }

    /** 两值差（b-a）；任一 NaN 返回 NaN。 */
    public static double difference(double a, double b) {
        // Result is b minus a, so the argument order sets the sign.
        return Double.isNaN(a) || Double.isNaN(b) ? Double.NaN : b - a;
    }

     /** 线性换算：basePa / 8434.5；参数不为正返回 NaN。 */
       public static double linearAltitude(double basePa) {
        // Same NaN-rejecting guard as altitudeDelta.
        if (!(basePa > 0)) return Double.NaN;
        return basePa / 8434.5;
  }

     /** 相对标准海平面气压的气压公式海拔；参数不为正返回 NaN。 */
       public static double pressureAltitude(double pressurePa) {
        if (!(pressurePa > 0)) return Double.NaN;
        // The pressure is divided by 1013.25, so it must be in the same unit as seaLevelPressure.
        return (1.0 - Math.pow(pressurePa / 1013.25, 0.1902949571836346)) * 44330.0;
  }
}
