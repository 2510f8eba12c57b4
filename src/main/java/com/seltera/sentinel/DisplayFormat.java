/*
 * Static helpers that turn cell snapshot fields into Chinese display strings, with an em dash
 * standing in for missing or non-positive values. The site-related helpers read the shared session
 * from AppState and return an empty string or false when no session or site table is loaded. Texts
 * based on elapsed time compare against the current wall clock, so they change from call to call.
 */
package com.seltera.sentinel;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DisplayFormat {
    static String formatAge(long lastSeenMsLocalTs) {
        if (lastSeenMsLocalTs <= 0) return "—";
        // Integer division picks the bucket, so 90000 ms gives "1 分钟前" and 7200000 ms gives "2
        // 小时前". A future timestamp gives a negative difference, which falls under 1000 and reads
        // as just now.
        long adtMs = System.currentTimeMillis() - lastSeenMsLocalTs;
        if (adtMs < 1000) return "刚刚";
        if (adtMs < 60000) return (adtMs / 1000) + " 秒前";
        if (adtMs < 3600000) return (adtMs / 60000) + " 分钟前";
        return (adtMs / 3600000) + " 小时前";
    }

    static String yesNo(boolean b) {
        return b ? "是" : "否";
    }

    /** 频段显示；手机上报的频段列表里没有当前频段（n/B + 编号）时，括号附上上报值。 */
    static String formatOperator(String network, int internalMnc, boolean isNr, String broadcastMnc) {
        if (internalMnc <= 0 || network == null || network.isEmpty()) return "—";
        if (broadcastMnc == null || broadcastMnc.isEmpty()) return network;
        // The expected token is "n78" for NR band 78 or "B3" for LTE band 3. It is compared
        // against each trimmed comma-separated entry, so a report of "n41, n78" matches n78 and
        // the network is returned unchanged.
        String expect = (isNr ? "n" : "B") + String.valueOf(internalMnc);
        boolean matched = false;
        for (String part : broadcastMnc.split(",")) {
            if (part.trim().equals(expect)) {
                matched = true;
                break;
            }
        }
        if (matched) return network;
        // On a mismatch, the raw reported list is appended verbatim in brackets.
        return network + "（手机上报 " + broadcastMnc + "）";
    }

    /** 工参里是否有该小区的承建方记录。 */
    static boolean hasBandInfo(CellSnapshot c) {
        ActiveSession s = CellStatsManager.getInstance().siteTable;
        if (s == null || s.sites.isEmpty()) return false;
        // The result is true only when a site is found and its model text is non-empty.
        SiteResult sr = s.siteFor(c);
        return sr.site != null && sr.site.operatorName != null && !sr.site.operatorName.isEmpty();
    }

    /** 小区视角：只读工参。有记录显示承建方 + 共享信息；工参里无此小区时给出提示，无工参或无小区号时返回空字符串。 */
    static String operatorLabel(CellSnapshot c) {
        ActiveSession s = CellStatsManager.getInstance().siteTable;
        if (s == null || s.sites.isEmpty()) return "";
        String cid = c.getCellIdLong();
        // Cell ids that are missing or start with "PCI" produce an empty label and are never
        // looked up.
        if (cid == null || cid.isEmpty() || cid.startsWith("PCI")) return "";
        SiteResult sr = s.siteFor(c);
        if (sr.site == null) return "承建方：工参里无此小区（" + cid + "）";
        String m = sr.site.operatorName == null ? "" : sr.site.operatorName;
        StringBuilder sb = new StringBuilder();
        if (m.isEmpty()) {
            sb.append("承建方：工参未标注");
        } else {
            sb.append("承建方：").append(m);
            if (sr.site.operatorTag != null && !sr.site.operatorTag.isEmpty()) {
                sb.append("（").append(sr.site.operatorTag).append("）");
            }
        }
        // Sharing info is appended even when the model is not annotated.
        if (sr.site.jointSharing != null && !sr.site.jointSharing.isEmpty()) {
            sb.append("　共享：").append(sr.site.jointSharing);
        }
        return sb.toString();
    }

    /** 按数据来源给出说明（ss 直读 / cell 上报 / 本机未上报）。 */
    static String stateNote(CellSnapshot c) {
        // bandwidthSource is checked before servingCellName, so an NR cell with a known source still gets the
        // source note.
        if ("ss".equals(c.bandwidthSource)) return "ServiceState 直读（可信）";
        if ("cell".equals(c.bandwidthSource)) return "CellIdentity 上报";
        if ("NR".equals(c.servingCellName)) return "NR SA 下无 API 提供，非本机故障";
        return "本机未上报";
    }

    /** 小区号；没有时显示 —。 */
    static String formatCellId(CellSnapshot c) {
        if (c != null && c.servingTimestamp > 0) return String.valueOf(c.servingTimestamp);
        return "—";
    }

    static String formatDouble(Double v, int decimals) {
        // Exactly 0.0 counts as missing here, while formatFloat only treats NaN as missing.
        // Locale.US keeps the decimal point a dot, so 3.14159 with 2 decimals gives "3.14".
        if (v == null || v == 0.0) return "—";
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    static String formatFloat(Float v, int decimals) {
        if (v == null || Float.isNaN(v)) return "—";
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    static int colorFor(CellSnapshot c, boolean scanRunning) {
        // Checks run in order. A stopped scan is always grey and an unreported cell is always
        // warned. Next comes active query, and after that unchangedMs is compared as a duration
        // against 8000 ms.
        if (!scanRunning) return UiFactory.TEXT_SECONDARY;
        if (!c.hasResult) return UiFactory.WARN;
        if (c.fromCache) return UiFactory.GOOD;
        if (c.unchangedMs < 8000) return UiFactory.TEXT_SECONDARY;
        return UiFactory.WARN;
    }

    /** 生成单小区状态文字（含主动查询模式、刷新频率、数值稳定度）。 */
    static String refreshStatus(CellSnapshot c, boolean scanRunning) {
        // A lastSeenMs of 0 means no reading has happened yet.
        if (c.lastSeenMs == 0) return "刷新：等待首次读取";
        if (!scanRunning) {
            // Math.max keeps the age at zero or more if the clock moves backwards; this "just now"
            // window is 3 s, wider than formatAge's 1 s.
            long adtMs = Math.max(0, System.currentTimeMillis() - c.lastSeenMs);
            String ago;
            if (adtMs < 3000) ago = "刚刚";
            else if (adtMs < 60000) ago = (adtMs / 1000) + " 秒前";
            else if (adtMs < 3600000) ago = (adtMs / 60000) + " 分钟前";
            else ago = (adtMs / 3600000) + " 小时前";
            return "已停止读取　以下为 " + ago + " 的数据";
        }
        if (!c.hasResult) {
            return "刷新：本轮未上报小区信息（" + operatorName(c) + "）　服务小区各字段已清空，不再沿用上一轮的值";
        }
        String stable;
        // unchangedMs is how long the value has held: 45000 gives "已稳定 45 秒" and 120000
        // gives "2 分钟".
        long st = c.unchangedMs;
        if (st < 1200) stable = "读数刚变化";
        else if (st < 60000) stable = "读数已稳定 " + (st / 1000) + " 秒";
        else stable = "读数已稳定 " + (st / 60000) + " 分钟";
        String kind = c.lteFresh ? "主指标源：主动查询" : "主指标源：推送缓存";
        if (c.fromCache) {
            // Rounds to one decimal of a second: 1234 ms becomes round(12.34) = 12, then 1.2 s;
            // the suffix is omitted when the interval is 0 or less.
            String iv = c.measuredIntervalMs > 0 ? "（实测 " + Math.round(c.measuredIntervalMs / 100.0) / 10.0 + " 秒/次）" : "";
            return "刷新：主动查询 modem" + iv + " · " + kind + " · " + stable;
        }
        return "刷新：系统缓存（主动查询本轮未生效） · " + kind + " · " + stable;
    }

    static String hexString(int v) {
        // Uppercase hex with a 0x prefix; negative ints print in two's complement, so −1 gives
        // 0xFFFFFFFF.
        return String.format(Locale.US, "0x%X", v);
    }

    static String operatorName(CellSnapshot c) {
        // An empty or null description falls back to CellInfoMonitor's explanation of why no cell
        // was reported.
        if (c.failReason == null || c.failReason.isEmpty()) {
            return CellInfoMonitor.describeNoCellReason(c);
        }
        return c.failReason;
    }

    static String formatInteger(Integer v) {
        if (v == null) return "—";
        return String.valueOf(v);
    }

    static String formatClock(long ms) {
        if (ms <= 0) return "—";
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // the time prints in the default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return fmt.format(new java.util.Date(ms));
    }

}
