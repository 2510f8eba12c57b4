/*
 * Builds a plain-text report from a CellStatsManager and the static SampleLogger fields, adding
 * sections in a fixed order: status header, one block per SIM tracker with a fixed-width cell
 * table, recent change history, WLAN, location, and capability flags. The helper methods below
 * turn null, zero or blank values into placeholder text. Table columns are padded by display
 * width, so a CJK character takes two columns and the columns still line up. The builder only
 * reads from the manager and keeps no state between calls.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 把当前采集到的数据拼成一份纯文本报告。 */
public class ReportBuilder {

    /**
     * Each call makes its own formatters and StringBuilder, so nothing is shared between calls.
     */
    public static String buildReport(Context context, CellStatsManager m) {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        sb.append("网优大师").append(" 采集报告").append("\n");
        sb.append("生成时间：").append(fmt.format(new Date())).append("\n");
        boolean live = m.isServiceRunning();
        CellSnapshot snappedCmd = m.getCurrentCell();
        sb.append("状态读取：").append(live ? "进行中" : "已停止");
        // The last-round timestamp is added only when reading has stopped and the snapshot has a
        // positive lastSeenMs; a lastSeenMs of zero or less means no usable round.
        if (!live && snappedCmd != null && snappedCmd.lastSeenMs > 0) {
            sb.append("（以下为 ").append(fmt.format(new Date(snappedCmd.lastSeenMs)))
                    .append(" 的最后一轮数据）");
        }
        sb.append("\n");
        // The wording is chosen from m.recording: true prints the recording-in-progress text, false
        // prints not-recording.
        sb.append("本地记录：").append(m.recording
                ? "记录中（每轮读数写入本地 CSV）" : "未记录");
        // File name and row count are shown whenever a current file exists, whatever the recording
        // flag says; the snapshot-only note appears only when there is no file and recording is
        // false.
        if (SampleLogger.currentFile != null) {
            sb.append("　文件 ").append(SampleLogger.currentFile.getName())
                    .append("　已写 ").append(SampleLogger.sampleCount).append(" 行");
        } else if (!m.recording) {
            sb.append("（本次没有落盘，这份报告只是当前这一瞬的快照）");
        }
        sb.append("\n");
        sb.append("记录进度：").append(m.getStatusText()).append("\n");
        sb.append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append("　Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("基带：").append(orDash(Build.getRadioVersion())).append("\n");
        sb.append("权限：").append(m.permissionSummary).append("\n");
        sb.append("\n");

        // Blocks are numbered from 1 in list order, and every field in a block comes from that
        // tracker's signalHistory snapshot.
        List<CellStateTracker> trackers = m.getScanList();
        for (int i = 0; i < trackers.size(); i++) {
            CellStateTracker t = trackers.get(i);
            CellSnapshot s = t.signalHistory;
            sb.append("======== SIM ").append(i + 1).append("：")
                    .append(t.slotName).append(" ========").append("\n");

            sb.append("运营商        : ").append(s.operatorName)
                    .append(" / PLMN ").append(s.operatorCode).append("\n");
            sb.append("SIM 状态      : ").append(s.simStateText)
                    .append("　MCC/MNC ").append(s.mcc).append("/").append(s.mnc).append("\n");
            sb.append("注册状态      : ").append(s.hasSignal ? "已注册" : "未注册")
                    .append(s.isPrimary ? " 漫游" : "").append("\n");
            sb.append("数据/语音制式 : ").append(s.dataNetworkText).append(" / ").append(s.voiceNetworkText).append("\n");

            sb.append("5G 真实类型   : ").append(orNotReported(s.sinrText)).append("\n");
            sb.append("NR 状态       : ").append(orNotReported(s.bandText)).append("\n");
            sb.append("ENDC 可用     : ").append(s.nsa).append("\n");

            sb.append("--- 服务小区 ---").append("\n");
            sb.append("制式          : ").append(orNotReported(s.servingCellName)).append("\n");
            sb.append("PCI           : ").append(s.servingPci).append("\n");
            sb.append("EARFCN/ARFCN  : ").append(s.servingEarfcn).append("\n");
            sb.append("频段          : ").append(orNotReported(s.servingCgi)).append("\n");
            // formatDecimal treats exactly 0 as missing and prints "-"; otherwise 1815.0 with two
            // digits prints "1815.00".
            sb.append("下行频率      : ").append(formatDecimal(s.servingDistance, 2)).append(" MHz\n");
            sb.append("带宽          : ").append(orNotReported(BandTable.formatFrequency(s.servingBandwidth))).append("\n");
            sb.append("TAC           : ").append(s.servingChannel).append("\n");
            sb.append("CI/NCI        : ").append(s.servingTimestamp).append("\n");
            sb.append("RSRP          : ").append(formatInteger(s.lteRsrp)).append(" dBm\n");
            sb.append("RSRQ          : ").append(formatInteger(s.lteRsrq)).append(" dB\n");
            sb.append("SINR          : ").append(formatInteger(s.lteSinr)).append(" dB\n");
            sb.append("RSSI          : ").append(formatInteger(s.lteRssi)).append(" dBm\n");
            sb.append("level         : ").append(formatInteger(s.signalLevel)).append("\n");
            sb.append("CQI           : ").append(s.cqiValid ? formatInteger(s.lteCqi) : "本机未上报").append("\n");
            // When TA is present the raw value and a rounded metre figure are shown, e.g. taValue
            // 3 gives 3 × 78.12 = 234.36, printed as 234 m.
            sb.append("TA            : ").append(s.taValid ? s.lteTimingAdvance + " 单位 ≈ " + Math.round(s.lteTimingAdvance * 78.12) + " m" : "无效 / 本机未上报").append("\n");
            sb.append("NR SS         : ").append(formatInteger(s.nrSsRsrp)).append(" / ")
                    .append(formatInteger(s.nrSsRsrq)).append(" / ").append(formatInteger(s.nrSsSinr)).append("\n");
            sb.append("NR CSI        : ").append(formatInteger(s.nrCsiRsrp)).append(" / ")
                    .append(formatInteger(s.nrCsiRsrq)).append(" / ").append(formatInteger(s.nrCsiSinr)).append("\n");

            sb.append("\n--- 全部小区（服务 + 邻区），共 ").append(s.cells.size()).append(" 个 ---\n");
            // The header widths 6/6/8/10/8/7/7 match the row padding below, so each header sits
            // over its column; the last column is left unpadded.
            sb.append(padToWidth("类型", 6));
            sb.append(padToWidth("注册", 6));
            sb.append(padToWidth("PCI", 8));
            sb.append(padToWidth("ARFCN", 10));
            sb.append(padToWidth("频段", 8));
            sb.append(padToWidth("RSRP", 7));
            sb.append(padToWidth("RSRQ", 7));
            sb.append("SINR").append("\n");
            for (CellEntry it : s.cells) {
                String band = "-";
                // A positive cellType becomes the band label, with prefix "n" only when cellName
                // is exactly "NR" and "B" otherwise, e.g. 78 gives "n78" or "B78"; zero or less
                // leaves "-".
                if (it.cellType > 0) {
                    band = (it.cellName.equals("NR") ? "n" : "B") + it.cellType;
                }
                sb.append(padToWidth(it.cellName, 6));
                sb.append(padToWidth(it.isServing ? "是" : "否", 6));
                sb.append(padToWidth(String.valueOf(it.pci), 8));
                sb.append(padToWidth(String.valueOf(it.earfcn), 10));
                sb.append(padToWidth(band, 8));
                // The last three columns are filled from it.rssi, it.ta and it.pMax in that order,
                // each passed through formatInteger.
                sb.append(padToWidth(formatInteger(it.rssi), 7));
                sb.append(padToWidth(formatInteger(it.ta), 7));
                sb.append(formatInteger(it.pMax)).append("\n");
            }
            sb.append("\n");
        }

        CellSnapshot last = m.getCurrentCell();
        // The history heading names the slot from the latest snapshot and stays empty when there
        // is no current cell.
        String whichSim = last != null ? last.describeSlot() : "";
        sb.append("======== 小区变更历史（").append(whichSim).append("） ========").append("\n");
        // At most 20 records are requested; an empty list prints the placeholder and also skips
        // the 60-second switch count.
        List<SignalRecord> hist = m.getRecentHistory(20);
        if (hist.isEmpty()) {
            sb.append("（尚无变更）").append("\n");
        } else {
            SimpleDateFormat hmsFmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
            for (SignalRecord rec : hist) {
                sb.append(hmsFmt.format(new Date(rec.timestampMs))).append("  ");
                sb.append(rec.plmn).append("  PCI ").append(rec.pci);
                sb.append("  ARFCN ").append(rec.earfcn);
                sb.append("  RSRP ").append(formatInteger(rec.rsrq));
                sb.append("  SIM#").append(rec.band).append("\n");
            }
            // The window is passed in milliseconds: 60_000L is 60 seconds.
            sb.append("近 60 秒切换次数（本卡）：")
                    .append(m.countRecentEntries(60_000L)).append("\n");
        }
        sb.append("\n");

        WifiSnapshot w = m.settings;
        sb.append("======== WLAN ========").append("\n");
        if (w != null) {
            sb.append("状态        : ").append(orNotReported(w.stateName)).append("\n");
            // Connection details need both a real RSSI and a positive frequency; Integer.MIN_VALUE
            // marks an RSSI that was never set.
            if (w.rssi != Integer.MIN_VALUE && w.frequency > 0) {
                sb.append("SSID        : ").append(orNotReported(w.ssid)).append("\n");
                sb.append("BSSID       : ").append(orNotReported(w.bssid)).append("\n");
                sb.append("RSSI        : ").append(w.rssi + " dBm").append("\n");
                sb.append("频率/信道   : ").append(w.frequency).append(" MHz / CH").append(w.channel)
                        .append("　").append(w.channelWidth).append("\n");
                sb.append("协商速率    : ").append(w.linkSpeed).append(" Mbps")
                        .append("（Tx ").append(w.txLinkSpeed).append(" / Rx ").append(w.rxLinkSpeed).append("）").append("\n");
                sb.append("IP/网关     : ").append(orNotReported(w.ipAddress))
                        .append(" / ").append(orNotReported(w.gateway)).append("\n");
            } else {
                sb.append("（WLAN 未连接：SSID / RSSI / 速率 / IP 只在连上之后才有意义，本次留空）").append("\n");
            }
            // The AP total is the full scanResults size, even though the table below stops after a
            // fixed number of rows.
            sb.append("周边 AP     : ").append(w.results.size())
                    .append("（2.4G ").append(w.count24).append(" / 5G ").append(w.count5).append("）").append("\n");
            sb.append(padToWidth("SSID", 30));
            sb.append(padToWidth("信道", 6));
            sb.append(padToWidth("频段", 6));
            sb.append("RSSI").append("\n");
            int apLines = 0;
            for (RankedItem sr : w.results) {
                // The check runs before the increment, so rows are printed while apLines is 0
                // through 30, which gives at most 31 rows.
                if (apLines++ > 30) break;
                // An empty title is shown as the hidden-network placeholder, so the SSID column is
                // never blank.
                String ssid = sr.title.isEmpty() ? "(隐藏)" : sr.title;
                sb.append(padToWidth(ssid, 30));
                sb.append(padToWidth(String.valueOf(sr.kind), 6));
                sb.append(padToWidth(sr.tag, 6));
                sb.append(sr.score).append("\n");
            }
        } else {
            sb.append("（无数据）").append("\n");
        }
        sb.append("\n");

        // With no recorder the section prints the no-data line; with a recorder, a null snapshot()
        // result does the same.
        GnssSnapshot fix = (m.recorder == null) ? null : m.recorder.getSnapshot();
        sb.append("======== 定位 / GNSS ========").append("\n");
        if (fix == null) {
            sb.append("（无数据）").append("\n");
        } else {
            sb.append("定位开关    : ").append(fix.locationEnabled ? "开" : "关").append("\n");
            sb.append("定位结果    : ").append(fix.hasFix ? "已定位" : "未定位").append("\n");
            // Coordinates, height, speed and bearing appear only for a usable fix, and each
            // nullable getter gets its own not-reported text.
            if (fix.hasFix) {
                sb.append("经纬度      : ").append(String.format(Locale.US, "%.6f, %.6f", fix.latitude, fix.longitude)).append("\n");
                sb.append("海拔/精度   : ").append(String.format(Locale.US, "%.1f m / %s", fix.altitude,
                        fix.reportedAccuracy() == null ? "精度未上报" : fix.reportedAccuracy() + " m")).append("\n");
                sb.append("速度/方位   : ").append(fix.getSpeedKmh() == null ? "速度未上报" : String.format(Locale.US, "%.1f km/h", fix.getSpeedKmh()))
                        .append(" / ").append(fix.getHeading() == null ? "方位未上报" : fix.getHeading() + "°").append("\n");
            }
            sb.append("可见/参与   : ").append(fix.satelliteCount).append(" / ").append(fix.usedInFixCount).append("\n");
            sb.append("系统构成    : ").append(fix.describeSatellites()).append("\n");
            sb.append("C/N0 均值/峰: ").append(String.format(Locale.US, "%.1f / %.1f dB-Hz", fix.meanCn0DbHz, fix.maxCn0DbHz)).append("\n");
            // This row is filled only when isStale is true; otherwise it prints the not-reported
            // text.
            sb.append("AGC / 多径  : ").append(fix.hasAgc
                    ? String.format(Locale.US, "%.1f dB / %d 路", fix.meanAgcDb, fix.multipathSuspectCount) : "本机未上报").append("\n");
        }
        sb.append("\n");

        CellSnapshot cap = m.getCurrentCell();
        sb.append("======== 本机上报能力（决定哪些规则能跑） ========").append("\n");
        // The capability lines need a current snapshot, but the three lines after this block are
        // fixed text and are always added.
        if (cap != null) {
            sb.append("CellInfo          : ").append(cap.hasResult ? "有" : "无").append("\n");
            sb.append("邻区列表          : ").append(cap.hasUnregistered ? cap.unregisteredCount + " 个" : "无").append("\n");
            sb.append("TA                : ").append(cap.taValid ? "有" : "无").append("\n");
            sb.append("CQI               : ").append(cap.cqiValid ? "有" : "无").append("\n");
            sb.append("NR CSI            : ").append(cap.csiValid ? "有" : "无").append("\n");
            // Any bandwidthMhz above zero counts as reported.
            sb.append("带宽              : ").append(cap.servingBandwidth > 0 ? "有" : "无").append("\n");
        }
        sb.append("PRB 利用率        : 无（Android 无 API，属基站侧指标）").append("\n");
        sb.append("上行干扰电平      : 无（同上）").append("\n");
        sb.append("MCS / 调度次数    : 无（同上）").append("\n");

        return sb.toString();
    }

    /**
     * 字符串的"显示宽度"：ASCII 算 1，CJK/全角字符算 2。
     * 用 String.length()（UTF-16 代码单元）会低估全角字符，导致列对不齐。
     */
    static int displayWidth(String s) {
        // Null counts as width 0.
        if (s == null) return 0;
        int w = 0;
        // Counts per UTF-16 unit, e.g. "PCI频段" is 3 + 2 + 2 = 7; a surrogate pair counts as 2,
        // because neither half falls in a wide range.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += isWideChar(c) ? 2 : 1;
        }
        return w;
    }

    /**
     * Tests a single UTF-16 unit against the listed wide ranges; anything outside them, including
     * surrogate halves and '…', counts as width 1.
     */
    private static boolean isWideChar(char c) {
        // CJK 统一表意文字、全角符号、中日韩标点等
        return (c >= 0x1100 && c <= 0x115F)   // 朝鲜文
                || c == 0x2329 || c == 0x232A
                || (c >= 0x2E80 && c <= 0xA4CF && c != 0x303F)
                || (c >= 0xAC00 && c <= 0xD7A3)   // 韩文
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE6F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6);
    }

    static String formatInteger(Integer v) {
        // Null prints "-" so a missing reading still fills its column.
        return v == null ? "-" : String.valueOf(v);
    }

    static String formatDecimal(double v, int digits) {
        // Exactly zero is treated as no data; digits is placed into the pattern, so 2 gives "%.2f"
        // and always a dot as separator because of Locale.US.
        if (v == 0) return "-";
        return String.format(Locale.US, "%." + digits + "f", v);
    }

    static String orNotReported(String s) {
        // A whitespace-only string also counts as missing; any other string is returned as is,
        // without trimming.
        if (s == null || s.trim().isEmpty()) return "本机未上报";
        return s;
    }

    static String padToWidth(String s, int w) {
        if (s == null) s = "";
        int dw = displayWidth(s);
        // 超过宽度：按显示宽度截断，而不是按字符数
        if (dw > w) {
            StringBuilder truncated = new StringBuilder();
            int used = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int cw = isWideChar(c) ? 2 : 1;
                // A wide character that would cross into the ellipsis column is dropped whole
                // instead of being split.
                if (used + cw > w - 1) break;
                truncated.append(c);
                used += cw;
            }
            truncated.append('…');
            s = truncated.toString();
            dw = displayWidth(s);
        }
        // 填充空格
        StringBuilder sb = new StringBuilder(s);
        // Pads up to exactly w, so the truncation example above gets one space to reach 6; with w
        // of 0 and a non-empty string, the result is a bare '…'.
        while (dw < w) {
            sb.append(' ');
            dw++;
        }
        return sb.toString();
    }

    static String orDash(String s) {
        // Unlike orNotReported, a whitespace-only string is kept as is; only null or empty becomes
        // "-".
        if (s == null || s.isEmpty()) return "-";
        return s;
    }

}
