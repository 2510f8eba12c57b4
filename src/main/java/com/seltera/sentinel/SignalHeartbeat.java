/*
 * Heartbeat run on every collection callback. Each onComplete detects process freezes from the gap
 * between callbacks and writes a status line to RunLog on every 60th call. Only when the first
 * tracker's data timestamp has changed does it pass the new readings on to history, point
 * placement, statistics, diagnostics and sample logging. For each tracker, logFixAttempts uses
 * classifyFreshness and describeStaleness to place a point at the fix, place a low-accuracy point,
 * or keep the value without a position. logUnfixedReason throttles repeated reasons for not
 * placing a point, and the freeze counters are static fields of CellStatsManager that
 * describeStaleness also reads.
 */
package com.seltera.sentinel;

import java.util.List;
import java.util.Locale;

public class SignalHeartbeat implements Listener {

    /** 编译期写死为 false */
    static final boolean DEBUG = false;

    /**
     * A speed at or above this shows as 动 in the heartbeat line, and below it as 静.
     */
    private static final double MOVING_SPEED_KMH = 2.0;

    /**
     * Results of classifyFreshness, ordered from the best fix to the worst.
     */
    static final int STATUS_FRESH  = 0;   // 实测、可直接落点
    static final int STATUS_RECENT = 1;   // 近期缓存、仅低精度落点
    static final int STATUS_STALE  = 2;   // 过期/未定位、不落点

    /**
     * Start of the last one-second point-placement slot. A value of 0 means the throttle is
     * disarmed, and the next eligible call only arms it.
     */
    private long lastLogTime = 0;
    private long tickCount = 0;           // 心跳计数
    /**
     * The first tracker's lastSeenMs as of the last processed round. It is used to skip rounds
     * whose data has not changed and to compute the heartbeat interval.
     */
    private long lastDataTime = 0; // 上次出数时刻

    // 同一条"未落点原因"重复刷屏的去重：只在原因变化、或同一原因
    // 连续出现满 30 秒时落盘一条并标"持续"，中间只内存计数不写文件。
    private String lastUnfixedReason = "";
    /**
     * Repeats of lastUnfixedReason since it was first logged, and the start of its current
     * 30-second window.
     */
    private int unfixedCount = 0;
    private long unfixedSinceMs = 0;

    /**
     * Runs at most once per second, and only while point diagnostics are enabled, mgr.recording is
     * true and mgr.paused is false. Any other state resets the throttle.
     */
    private void logFixAttempts(List<CellStateTracker> tabs, GnssSnapshot fix) {
        CellStatsManager mgr = CellStatsManager.getInstance();
        long now = System.currentTimeMillis();
        if (!DiagPointSwitch.isAnyEnabled() || !mgr.recording || mgr.paused) {
            lastLogTime = 0;
            return;
        }
        // The first eligible call only arms the timer, so points start one second later.
        if (lastLogTime == 0) { lastLogTime = now; return; }
        if (now - lastLogTime < 1000) return;
        // Stepping by exactly 1000 keeps a steady cadence, and falling a further full second
        // behind resyncs to now instead of running catch-up slots. Example: last=11000 at
        // now=13500 becomes 12000, which is still 1500 behind, so it is set to 13500.
        lastLogTime += 1000;
        if (now - lastLogTime >= 1000) lastLogTime = now;

        // True selects the SINR series for averaging and logging; false selects RSRP.
        boolean byLaunch = DiagPointSwitch.isSinrOnly();
        // Freshness and the stale reason are computed once per slot and shared by every tracker.
        int status = classifyFreshness(fix);
        String staleReason = describeStaleness(fix);
        logLine("一拍开始 now=" + now + " 参数=" + DiagPointSwitch.currentMetricName()
                + " 位置 age=" + (fix == null ? "无" : (fix.fixTimeMillis > 0 ? (now - fix.fixTimeMillis) + "ms" : "无时间戳"))
                + " hasFix=" + (fix != null && fix.hasFix));
        for (int ci = 0; ci < tabs.size(); ci++) {
            CellSnapshot tab = tabs.get(ci).signalHistory;
            // SINR 是摆设字段时不落点
            if (byLaunch && tab.noSignalStable) {
                mgr.setCellInfo(tab, now, "本机 SINR 恒 0（摆设字段）→ 改看 RSRP 才有信号点");
                logUnfixedReason("本机 SINR 恒 0（摆设字段）");
                logLine("  未落点：SINR 是摆设字段（noSignalStable=true）");
                continue;
            }
            // One-element array used as an out-parameter for the number of samples averaged.
            int[] sampleCount = new int[1];
            // Average of the chosen metric over the last 5000 ms. Null means the window held no
            // samples.
            Integer avg = CellStatsManager.averageRecent(tab, byLaunch, now, 5000L, sampleCount);
            if (avg == null) {
                mgr.setCellInfo(tab, now, "过去 5 秒没有可用样本（" + DiagPointSwitch.currentMetricName() + " 通道没在记，或本机未上报）");
                logUnfixedReason("窗口内 0 个样本（" + DiagPointSwitch.currentMetricName() + "）");
                logLine("  未落点：窗口内 0 个样本（" + DiagPointSwitch.currentMetricName() + " 序列长度=" + (byLaunch ? tab.rsrpList.size() : tab.signalList.size()) + "）");
                continue;
            }
            // A RECENT status implies a non-null fix, so its coordinates can be read. An accuracy
            // of -1 marks an unreported value.
            if (status == STATUS_RECENT) {
                Integer accuracy = (fix == null) ? null : fix.reportedAccuracy();
                int acc = (accuracy == null) ? -1 : accuracy.intValue();
                mgr.addSample(tab, fix.latitude, fix.longitude, avg, byLaunch, sampleCount[0], now, acc);
                RunLog.appendLine("落点(低精度) " + tab.describeSlot() + " " + DiagPointSwitch.currentMetricName()
                        + " " + avg + "（" + sampleCount[0] + "样本）@"
                        + String.format(Locale.US, "%.4f,%.4f", fix.latitude, fix.longitude)
                        + "　精度" + ((acc < 0) ? "未上报" : "±" + acc + "m"));
                logLine("  " + tab.describeSlot() + " 落点(低精度) " + avg + "（" + sampleCount[0] + " 个样本平均）");
                continue;
            }
            // 无可用位置：只记数值并写明原因
            if (staleReason != null) {
                // Only a STALE fix yields a non-null reason, so the value is stored without
                // coordinates together with that reason. Reaching the code past this block means
                // the status was FRESH, and the point is stored through addSampleRaw without an
                // accuracy.
                mgr.addEmptySample(tab, avg, byLaunch, sampleCount[0], now);
                mgr.setCellInfo(tab, now, staleReason);
                logUnfixedReason(staleReason);
                logLine("  无位置落点 " + (byLaunch ? "SINR " : "RSRP ") + avg + "（" + sampleCount[0] + " 个样本平均）：" + staleReason);
                continue;
            }
            // FRESH：按当前位置落点
            mgr.addSampleRaw(tab, fix.latitude, fix.longitude, avg, byLaunch, sampleCount[0], now);
            RunLog.appendLine("落点 " + tab.describeSlot() + " " + DiagPointSwitch.currentMetricName()
                    + " " + avg + "（" + sampleCount[0] + "样本）@"
                    + String.format(Locale.US, "%.4f,%.4f", fix.latitude, fix.longitude));
            logLine("  " + tab.describeSlot() + " 落点 " + (byLaunch ? "SINR " : "RSRP ") + avg + "（" + sampleCount[0] + " 个样本平均）roundFresh=" + tab.lteFresh);
        }
    }

    /** 实测鲜度三档：无定位/过旧 → STALE；陈旧但仍有用 → RECENT；实测可用 → FRESH。 */
    static int classifyFreshness(GnssSnapshot fix) {
        // A missing, unusable or untimed fix is STALE outright.
        if (fix == null || !fix.hasFix || fix.fixTimeMillis <= 0) return STATUS_STALE;

        long age = System.currentTimeMillis() - fix.fixTimeMillis;
        // A fix timestamp later than now counts as age 0.
        if (age < 0) age = 0;
        Integer acc = fix.reportedAccuracy();
        long staleLimit = GnssSink.refreshThresholdMs();
        // FRESH requires an accuracy of 30 m or better, or none reported, plus an age within
        // LocationTracker's stale limit. Otherwise a fix up to 30 s old is RECENT. Example with a
        // 10 s limit: age 5 s at 50 m is RECENT, and age 40 s is STALE.
        boolean fixFresh = (acc == null || acc <= 30) && (age <= staleLimit);
        if (fixFresh) return STATUS_FRESH;

        boolean fixRecent = age <= 30_000L;
        return fixRecent ? STATUS_RECENT : STATUS_STALE;
    }

    static String describeStaleness(GnssSnapshot fix) {
        // Returns null unless the fix is STALE, so a non-null result always means no point can be
        // placed.
        if (classifyFreshness(fix) != STATUS_STALE) return null;
        if (fix == null || !fix.hasFix) return "本机未定位 → 没有位置可打点";
        if (fix.fixTimeMillis <= 0) return "定位无时间戳，无法判新鲜度";
        long now = System.currentTimeMillis();
        // A freeze that onComplete detected in the last 20 s is reported before the fix age. The
        // seconds shown come from lastWriteMillis, which onComplete sets to the length of the
        // frozen gap.
        long sinceExit = now - CellStatsManager.lastEventMillis;
        if (CellStatsManager.lastEventMillis > 0 && sinceExit >= 0 && sinceExit < 20_000L)
            return "进程被系统冻结 " + (CellStatsManager.lastWriteMillis / 1000) + " 秒后刚恢复，位置尚未刷新";
        long age = now - fix.fixTimeMillis;
        if (age < 0) age = 0;
        return "位置已 " + (age / 1000) + " 秒未刷新（超" + (GnssSink.refreshThresholdMs() / 1000) + " 秒）";
    }

    /** 落点过程调试日志，当前为空操作。 */
    private void logLine(String text) {}

    /** 未落点原因去重落盘：与上条不同→新起一行/变原因；同因满 30 秒→标"持续"补一条；同因其余只计数。 */
    private void logUnfixedReason(String reason) {
        // Example: the same reason arriving once a second is silent until the call 30 s after the
        // first. That call writes ×31 and restarts the window while the count keeps growing. A new
        // reason first flushes the old one with its total count.
        long now = System.currentTimeMillis();
        if (reason.equals(lastUnfixedReason)) {
            unfixedCount++;
            if (now - unfixedSinceMs >= 30_000L) {
                RunLog.appendLine("未落点（持续）×" + (unfixedCount + 1) + "：" + lastUnfixedReason);
                unfixedSinceMs = now;
            }
        } else {
            if (!lastUnfixedReason.isEmpty())
                RunLog.appendLine("未落点 ×" + (unfixedCount + 1) + "：" + lastUnfixedReason);
            lastUnfixedReason = reason;
            unfixedCount = 0;
            unfixedSinceMs = now;
        }
    }

    @Override
    public void onComplete() {
        CellStatsManager mgr = CellStatsManager.getInstance();
        List<CellStateTracker> tabs = mgr.getScanList();
        // With no trackers nothing happens, and tickCount is not advanced.
        if (tabs.isEmpty()) return;

        tickCount++;
        CellSnapshot tab0 = tabs.get(0).signalHistory;
        // Only the first tracker's lastSeenMs (its poll time) decides whether this round carries new data.
        long dataTime = tab0.lastSeenMs;
        long now = System.currentTimeMillis();
        // 两次回调间隔 ≥3 秒：进程被系统冻结过
        if (CellStatsManager.lastRefreshMillis != 0) {
            // The very first callback only sets lastRefreshMillis. A gap of 3000 ms or more
            // increments the freeze count and adds the gap to the total frozen time. It also
            // records when the freeze ended and how long it lasted, for describeStaleness.
            long gap = now - CellStatsManager.lastRefreshMillis;
            if (gap >= 3000) {
                CellStatsManager.sampleCounter++;
                CellStatsManager.lastSampleMillis += gap;
                CellStatsManager.lastEventMillis = now;
                CellStatsManager.lastWriteMillis = gap;
                RunLog.appendLine("进程被冻 " + (gap / 1000) + "s（"
                        + DeviceStateReader.describeDeviceState(mgr.appContext) + "）");
            }
        }
        CellStatsManager.lastRefreshMillis = now;
        // Every 60th callback writes one status line, whether or not the data changed.
        if (tickCount % 60 == 0) {
            GnssSnapshot hf = mgr.recorder == null ? null : mgr.recorder.getSnapshot();
            int totalSamples = mgr.totalSampleCount();
            // Seconds between the last processed data timestamp and the current one; 0 before any
            // round has been processed.
            long interval = lastDataTime == 0 ? 0 : (dataTime - lastDataTime) / 1000;
            StringBuilder freshPerTab = new StringBuilder();
            int dataHits = 0, callHits = 0;
            long newestMs = -1L;
            if (mgr.scanController != null) for (CellStateTracker t : mgr.scanController.getSlots()) {
                dataHits += t.dataState;
                callHits += t.callState;
                if (t.lastCellUpdate > 0 && (newestMs < 0 || t.lastCellUpdate > newestMs)) newestMs = t.lastCellUpdate;
                freshPerTab.append('卡').append(t.slotIndex + 1).append('=')
                        .append(t.signalHistory.lteFresh ? "新" : "缓").append(' ');
            }
            long reportNow = System.currentTimeMillis();
            Integer acc = (hf == null) ? null : hf.reportedAccuracy();
            Double speed = (hf == null) ? null : hf.getSpeedKmh();
            String posAge = (hf == null) ? "无结果"
                    : !hf.hasFix ? "无"
                    : "有(age " + (hf.fixTimeMillis > 0 ? ((reportNow - hf.fixTimeMillis) / 1000) : -1)
                            + "s 源=" + (hf.fixProvider == null || hf.fixProvider.isEmpty() ? "?" : hf.fixProvider)
                            + " 精度=" + (acc == null ? "未上报" : acc + "m") + ")";
            RunLog.appendLine("心跳 第" + tickCount + "轮"
                    + " 间隔=" + interval + "s"
                    + " 记录=" + (mgr.recording ? (mgr.paused ? "暂停" : "开") : "关")
                    + " 采集行数=" + mgr.roundCount
                    + " 轨迹点=" + totalSamples
                    + " 定位=" + posAge
                    + " 速=" + (speed == null ? "?" : String.format(Locale.US, "%.1f", speed) + "km/h")
                    + " 动=" + (speed == null ? "?" : (speed >= MOVING_SPEED_KMH ? "动" : "静"))
                    + " 读数龄=" + (newestMs >= 0 ? ((reportNow - newestMs) / 1000) + "s" : "无")
                    + " 查询=" + dataHits + "/" + callHits
                    + " 新鲜[" + freshPerTab.toString().trim() + "]"
                    + " " + DeviceStateReader.describeDeviceState(mgr.appContext)
                    + " 冻=" + CellStatsManager.sampleCounter + "次/" + (CellStatsManager.lastSampleMillis / 1000) + "s"
                    + " " + DeviceStateReader.serviceStatusSummary(mgr.appContext));
        }

        // 数据没刷新就不往下走
        if (dataTime == 0 || dataTime == lastDataTime) return;
        // Rounds with no data timestamp or a repeated one return here, so everything below runs
        // once per new reading.
        lastDataTime = dataTime;

        // The fix is read once so that every consumer below sees the same position.
        GnssSnapshot hf = mgr.recorder == null ? null : mgr.recorder.getSnapshot();

        for (int k = 0; k < tabs.size(); k++) mgr.recordHistory(tabs.get(k).signalHistory);
        logFixAttempts(tabs, hf);
        SignalStats.accumulateSamples(tabs, dataTime);

        // Snapshots are buffered only in the same recording-and-not-paused state that
        // logFixAttempts and the logging block below require.
        if (mgr.recording && !mgr.paused) {
            for (int k = 0; k < tabs.size(); k++) mgr.getSampleBuffer().addEvent(CellStatsManager.snapshotOf(tabs.get(k).signalHistory));
        }
        DiagSession.onSample(tabs, dataTime);
        CallContextRecorder.recordSamples(tabs, dataTime, hf);

        // 记录中（未暂停）才写采集行
        if (mgr.recording && !mgr.paused) {
            // Counts logged rounds rather than trackers; the heartbeat line shows it as 采集行数.
            mgr.roundCount++;
            for (int i = 0; i < tabs.size(); i++) {
                CellSnapshot pt = tabs.get(i).signalHistory;
                SampleLogger.submitSample(pt, hf);
                Prefs.recordCellFix(mgr.appContext, pt, hf);
            }
        }
        GeoLogRecorder.onSample(tabs, hf, dataTime);
        // 模拟工参：开着采集时每拍判一次当前卡的驻留小区。
        CollectManager.runSimulation(mgr.appContext, mgr);
    }
}
