/*
 * The rule engine of the scene diagnosis. diagnose turns a DiagSession's per-card samples into a
 * ScanReport2: one CellStats per card with its cover and SINR counters, the cells it dwelt on
 * (CellRecord, with distance to the imported site when the table knows it), its switch log, and
 * the ProbeResults and Findings that DiagnosisScorer turns into issues. Every threshold comes from
 * RuleTable; without the table a threshold is NaN, the rule can't judge and adds nothing.
 */
package com.seltera.sentinel;

import android.content.Context;

import java.util.Collections;

/** 按规则表判据逐卡统计覆盖、质量、切换和漏报，给出判定结果与依据。 */
public final class CellDiagnostics {
    /** 带宽上限（kHz）：超过它的工参带宽按填错单位处理。 */
    public static int bwMaxKhz = 100000;

    private CellDiagnostics() {}

    public static ScanReport2 diagnose(Context context, DiagSession session) {
        ScanReport2 state = new ScanReport2();
        state.cell = session;
        if (session == null) return state;
        CellStatsManager manager = CellStatsManager.getInstance();
        ActiveSession table = manager == null ? null : manager.siteTable;
        double rsrpLoss = RuleTable.getNumber("diag.cover_loss_rsrp");
        double sinrLoss = RuleTable.getNumber("diag.sinr_loss_db");
        java.util.Set<Long> fixTimes = new java.util.HashSet<>();
        for (int k = 0; k < session.cardOrder.size(); k++) {
            TrafficSummary t = (TrafficSummary) session.cardStats.get(session.cardOrder.get(k));
            if (t == null) continue;
            CellStats c = new CellStats();
            c.network = session;
            c.name = t.description.isEmpty() ? t.name : t.description;
            c.alias = t.description;
            c.slotIndex = t.index;
            c.rank = ActiveSession.carrierOf(t.description);
            int nrRows = 0;
            for (int i = 0; i < t.items.size(); i++) {
                CellRecord5 row = (CellRecord5) t.items.get(i);
                boolean lte = row.cellId >= 0;
                if (!lte) nrRows++;
                Integer rsrp = lte ? row.rsrp : row.cqi;
                Integer sinr = lte ? row.sinr : row.rssi;
                long at = session.startAt + row.timestamp;
                if (rsrp != null) {
                    c.totalSamples++;
                    c.sumSignal += rsrp;
                    if (rsrp < rsrpLoss) { c.weakCount++; c.tags.add(finding(at, "cover_weak")); }
                }
                if (sinr != null) {
                    c.packetCount++;
                    c.packetSum += sinr;
                    if (sinr < sinrLoss) { c.errorCount++; c.tags.add(finding(at, "sinr_poor")); }
                }
                // Each tick's fix is on every card's row of that tick: count it once.
                if (!Double.isNaN(row.latitude) && !Double.isNaN(row.longitude) && fixTimes.add(row.timestamp)) state.rows.add(row);
            }
            c.mode = nrRows * 2 > t.items.size() ? 2 : 1;
            for (Object o : t.byKey.values()) {
                CellInfo6 dwell = (CellInfo6) o;
                CellRecord r = new CellRecord();
                r.tech = dwell.plmn;
                r.generation = "5G".equals(dwell.plmn) ? 2 : 1;
                r.pci = dwell.lac;
                r.earfcn = dwell.cid;
                r.cellName = dwell.name;
                r.label = dwell.plmn + ":" + dwell.cid + ":" + dwell.lac;
                r.sumDwellMs = dwell.timestamp;
                r.timeoutTotal = (int) dwell.sampleTotal;
                r.sumUnits = dwell.lastSeen;
                r.totalCount = dwell.errorTotal;
                r.sumValue = dwell.sampleCount;
                measureDistance(r, t, table);
                c.cells.add(r);
            }
            for (int i = 0; i < t.records.size(); i++) {
                FileRecord sw = (FileRecord) t.records.get(i);
                c.tags.add(finding(session.startAt + sw.timestampMs, "handover_often"));
            }
            judge(c, t);
            Collections.sort(c.records, new RankedRowComparator());
            state.groups.add(c);
        }
        if (state.rows.isEmpty()) state.extras.add(result(3, 0, "position_none", "position", session.locationNote));
        for (int i = 0; i < state.groups.size(); i++) state.tags.addAll(state.groups.get(i).tags);
        Collections.sort(state.tags, new TimestampComparator());
        return state;
    }

    /** 逐条判据：弱覆盖、低 SINR 的样本占比，每分钟切换次数，以及没上报的拍数。 */
    private static void judge(CellStats c, TrafficSummary t) {
        double issuePct = RuleTable.getNumber("diag.loss_issue_pct");
        if (c.totalSamples > 0) ratioRule(c, c.weakCount * 100.0 / c.totalSamples, issuePct, "cover_weak", "cover",
                c.weakCount + "/" + c.totalSamples + " 个样本 RSRP 低于判据");
        if (c.packetCount > 0) ratioRule(c, c.errorCount * 100.0 / c.packetCount, issuePct, "sinr_poor", "quality",
                c.errorCount + "/" + c.packetCount + " 个样本 SINR 低于判据");
        double perMin = RuleTable.getNumber("diag.handover_per_min");
        if (t.endTime > 0 && !Double.isNaN(perMin)) {
            double rate = t.records.size() * 60000.0 / t.endTime;
            c.records.add(result(rate > perMin ? 1 : 4, 0, "handover_often", "mobility",
                    t.records.size() + " 次切换，每分钟 " + Math.round(rate * 10) / 10.0 + " 次"));
        }
        if (t.count > 0) c.records.add(result(3, 0, "report_gap", "report", t.count + " 拍没有上报无线读数"));
    }

    private static void ratioRule(CellStats c, double pct, double issuePct, String key, String group, String detail) {
        if (Double.isNaN(issuePct)) return;
        int code = pct > issuePct ? 1 : (pct > 0 ? 3 : 4);
        c.records.add(result(code, code == 1 ? 0 : -1, key, group, detail));
    }

    /** 按工参里的站址算这个小区与各定位点的距离；算不出时记下原因。 */
    private static void measureDistance(CellRecord r, TrafficSummary t, ActiveSession table) {
        if (table == null || table.isEmpty()) { r.distanceReason = "没有导入工参"; return; }
        SiteInfo site = table.findByPci(r.pci, r.earfcn);
        if (site == null) { r.distanceReason = "工参里查不到这个小区"; return; }
        r.site = site;
        if (!site.hasCoordinates()) { r.distanceReason = "工参里这个小区没有经纬度"; return; }
        double sum = 0;
        for (int i = 0; i < t.items.size(); i++) {
            CellRecord5 row = (CellRecord5) t.items.get(i);
            boolean mine = r.generation == 1 ? (row.cellId == r.pci && row.lacValue == r.earfcn)
                    : (row.pciValue == r.pci && row.earfcn == r.earfcn);
            if (!mine || Double.isNaN(row.latitude) || Double.isNaN(row.longitude)) continue;
            double d = CoordTransform.distance(row.latitude, row.longitude, site.latitude, site.longitude);
            r.addLocationSample(row.latitude, row.longitude);
            r.locationCount++;
            sum += d;
            if (Double.isNaN(r.distanceNear) || d < r.distanceNear) r.distanceNear = d;
            if (Double.isNaN(r.distanceFar) || d > r.distanceFar) r.distanceFar = d;
        }
        if (r.locationCount == 0) { r.distanceReason = "占用这个小区时没有定位"; return; }
        r.distanceAvg = sum / r.locationCount;
        double far = RuleTable.getNumber("diag.cell_far_m");
        r.stateCode = r.distanceAvg > far ? 2 : (r.distanceAvg > far / 2 ? 1 : 0);
        r.typeText = r.describeDistance();
    }

    private static Finding finding(long at, String signal) {
        Finding f = new Finding();
        f.timeMillis = at;
        f.signal = signal;
        return f;
    }

    private static ProbeResult result(int code, int level, String key, String group, String detail) {
        ProbeResult p = new ProbeResult();
        p.code = code;
        p.level = level;
        p.key = key;
        p.groupKey = group;
        p.detail = detail == null ? "" : detail;
        return p;
    }

    /** 整体一句话：几张卡、多少样本、占用过几个小区、多少定位点。 */
    public static String describeReport(ScanReport2 state) {
        if (state == null) return "";
        int samples = 0, cells = 0;
        for (int i = 0; i < state.groups.size(); i++) {
            CellStats c = state.groups.get(i);
            samples += c.totalSamples;
            cells += c.cells.size();
        }
        return state.groups.size() + " 张卡，" + samples + " 个覆盖样本，占用过 " + cells + " 个小区，"
                + state.rows.size() + " 个定位点。";
    }

    public static String describeCard(CellStats c) {
        if (c == null) return "";
        String op = ActiveSession.carrierName(c.rank);
        String name = c.displayName();
        return op.isEmpty() || name.contains(op) ? name : name + " " + op;
    }
}
