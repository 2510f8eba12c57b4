/*
 * Holds static on/off flags for plotting RSRP and SINR points, plus a shared start timestamp for
 * how long plotting has run. The setters ignore unchanged values, log each real change through
 * RunLog, and then start or zero the timer. getElapsedText also starts the timer lazily, which
 * covers flags assigned directly on the public fields.
 */
package com.seltera.sentinel;

/**
 * 打点开关状态（RSRP / SINR）与打点计时。
 *
 * 任一开关打开即开始计时；全部关闭时计时清零。
 */
public final class DiagPointSwitch {

    private DiagPointSwitch() {}

    /** 曲线是否打 RSRP 真实点。 */
    public static boolean rsrpEnabled = true;

    /** 曲线是否打 SINR 真实点。 */
    public static boolean sinrEnabled = false;

    /**
     * 计时起点（毫秒）。
     * 0 表示未开始；有开关开着时惰性记为当前时间，全关时清零。
     */
    public static long startTimeMs = 0;

    /** 任一开关打开即为 true。 */
    public static boolean isAnyEnabled() {
        return rsrpEnabled || sinrEnabled;
    }

    /** 当前生效的量纲名。 */
    public static String currentMetricName() {
        return isSinrOnly() ? "SINR" : "RSRP";
    }

    /** 仅 SINR 开且 RSRP 关。 */
    public static boolean isSinrOnly() {
        return sinrEnabled && !rsrpEnabled;
    }

    /** 设 RSRP 开关，记日志并更新计时起点。 */
    public static void setRsrpEnabled(boolean on) {
        // Returning early when nothing changes keeps repeat lines out of the log and leaves a
        // running timer untouched.
        if (rsrpEnabled == on) return;
        rsrpEnabled = on;
        RunLog.appendLine("打点开关 RSRP → " + (on ? "开" : "关"));
        updateStartTime();
    }

    /** 设 SINR 开关，记日志并更新计时起点。 */
    public static void setSinrEnabled(boolean on) {
        if (sinrEnabled == on) return;
        sinrEnabled = on;
        RunLog.appendLine("打点开关 SINR → " + (on ? "开" : "关"));
        updateStartTime();
    }

    /**
     * 打点累计时长文本（x分yy秒）。没有开关开着时返回空串。
     */
    public static String getElapsedText() {
        if (!ensureStarted()) return "";
        // Clamped at 0 in case the clock moved back past the start.
        long totalSeconds = Math.max(0, (System.currentTimeMillis() - startTimeMs) / 1000);
        if (totalSeconds < 60) {
            return "0分" + pad2(totalSeconds) + "秒";
        }
        // Example: 125 s gives 2 minutes and 05 seconds.
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return minutes + "分" + pad2(seconds) + "秒";
    }

    /** 若已开则惰性记下起点并返回 true，否则清零并返回 false。 */
    private static boolean ensureStarted() {
        if (!isAnyEnabled()) {
            startTimeMs = 0;
            return false;
        }
        // A value of 0 doubles as "not started", so the first call while enabled records the
        // current time.
        if (startTimeMs == 0) startTimeMs = System.currentTimeMillis();
        return true;
    }

    /** 按开关与读取状态出状态条文案。 */
    public static String describeState(boolean live) {
        if (!isAnyEnabled()) return "未打点";
        // When not live the elapsed text is never read, so the timer is neither started nor shown.
        if (!live) return "已停止读取（曲线定格）";
        return "打点中 " + getElapsedText();
    }

    /** 切换 RSRP 开关。 */
    public static void toggleRsrp() { setRsrpEnabled(!rsrpEnabled); }

    /** 切换 SINR 开关。 */
    public static void toggleSinr() { setSinrEnabled(!sinrEnabled); }

    private static void updateStartTime() {
        // Turning one flag off while the other stays on keeps the original start time.
        if (!isAnyEnabled()) startTimeMs = 0;
        else if (startTimeMs == 0) startTimeMs = System.currentTimeMillis();
    }

    private static String pad2(long n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
