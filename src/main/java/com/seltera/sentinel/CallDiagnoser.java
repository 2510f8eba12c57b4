/*
 * Diagnoses one call from the recorded network samples (SampleLoader's cache) in its window, one
 * minute either side: mean RSRP/SINR, cells taken, handovers, and the criteria 弱覆盖 / 质差 /
 * 切换频繁 / 乒乓 / 占用超远小区, plus the last 10 s of the call on their own. Samples come from
 * the card with the most rows in the window.
 */
package com.seltera.sentinel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CallDiagnoser {
    static final long WINDOW_MS = 60000L;
    static final long TAIL_MS = 10000L;
    static final int WEAK_RSRP = -110;
    static final int POOR_SINR = 0;
    static final int HANDOVER_MANY = 3;
    static final long PING_PONG_MS = 10000L;
    static final double FAR_CELL_M = 1500;

    private CallDiagnoser() {}

    static CollectionStats diagnose(Context context, LogEntry call) {
        CollectionStats s = new CollectionStats();
        s.startedAt = call.timeMillis;
        s.endedAt = call.timeMillis + call.durationMs;
        s.startMillis = s.startedAt - WINDOW_MS;
        s.endMillis = s.endedAt + WINDOW_MS;
        s.duration = call.durationMs;
        s.label = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new java.util.Date(call.timeMillis))
                + "　通话 " + (call.durationMs / 1000) + " 秒";
        ScanReport cached = SampleLoader.getCached();
        SessionGroup best = null;
        List<CellInfo2> bestRows = new ArrayList<CellInfo2>();
        for (int i = 0; cached != null && i < cached.sessions.size(); i++) {
            SessionGroup g = (SessionGroup) cached.sessions.get(i);
            List<CellInfo2> rows = new ArrayList<CellInfo2>();
            for (Object o : g.samples) {
                CellInfo2 r = (CellInfo2) o;
                if (r.timeMillis >= s.startMillis && r.timeMillis <= s.endMillis) rows.add(r);
            }
            if (rows.size() > bestRows.size()) { best = g; bestRows = rows; }
        }
        s.samples.addAll(bestRows);
        s.hasData = !bestRows.isEmpty();
        if (!s.hasData) return s;
        s.source = new SampleSource();
        s.source.key = best.key;
        s.source.label = best.label;
        s.source.count = bestRows.size();
        s.report = new ReportContext();
        s.report.startMs = Math.max(s.startedAt, s.endedAt - TAIL_MS);
        s.report.endMs = s.endedAt;

        String lastCell = "", prevCell = "";
        long lastChangeAt = 0;
        int pingPong = 0, tailRsrpN = 0, tailSinrN = 0;
        long tailRsrp = 0, tailSinr = 0;
        double farthest = Double.NaN;
        ActiveSession table = CellStatsManager.getInstance().siteTable;
        for (CellInfo2 r : bestRows) {
            boolean inCall = r.timeMillis >= s.startedAt && r.timeMillis <= s.endedAt;
            boolean nr = (r.subType & 1) == 0 && (r.subType & 2) != 0;
            short rsrp = nr ? r.rssi : r.rsrp;
            short sinr = nr ? r.sinr : r.rsrq;
            int pci = nr ? r.tac : r.earfcn;
            int arfcn = nr ? r.cellId : r.pci;
            if (r.hasCoordinates()) s.gpsCount++;
            if (!inCall) continue;
            if (rsrp != -32768) {
                s.totalSamples++;
                s.totalValue += rsrp;
                if (rsrp < WEAK_RSRP) s.matchCount++;
            }
            if (sinr != -32768) {
                s.probeCount++;
                s.probeValueSum += sinr;
                if (sinr < POOR_SINR) s.probeMatchCount++;
            }
            if (r.timeMillis >= s.report.startMs) {
                s.report.samples++;
                if (rsrp != -32768) { tailRsrp += rsrp; tailRsrpN++; }
                if (sinr != -32768) { tailSinr += sinr; tailSinrN++; }
            }
            if (pci < 0) continue;
            String cell = (nr ? "NR " : "LTE ") + arfcn + "/" + pci;
            if (!s.cells.contains(cell)) s.cells.add(cell);
            if (!cell.equals(lastCell)) {
                if (!lastCell.isEmpty()) {
                    s.handovers++;
                    if (cell.equals(prevCell) && r.timeMillis - lastChangeAt <= PING_PONG_MS) pingPong++;
                    lastChangeAt = r.timeMillis;
                }
                prevCell = lastCell;
                lastCell = cell;
            }
            SiteInfo site = table == null ? null : table.findByPci(pci, arfcn);
            if (site != null && site.hasCoordinates() && r.hasCoordinates()) {
                double d = CoordTransform.distance(r.latitude, r.longitude, site.latitude, site.longitude);
                if (Double.isNaN(farthest) || d > farthest) farthest = d;
            }
        }
        s.cellCount = s.cells.size();
        s.handoverFailures = pingPong;
        if (tailRsrpN > 0) s.report.rsrp = (double) tailRsrp / tailRsrpN;
        if (tailSinrN > 0) s.report.sinr = (double) tailSinr / tailSinrN;

        double weakPct = s.matchRate(), poorPct = s.probeMatchRate();
        s.triggerResults.add(criterion("弱覆盖", Double.isNaN(weakPct) ? -1 : (weakPct >= 50 || s.report.rsrp < WEAK_RSRP ? 1 : 0),
                String.format(Locale.US, "RSRP 均值 %s dBm，低于 %d 的占 %s%%", fmt(s.averageValue()), WEAK_RSRP, fmt(weakPct))));
        s.triggerResults.add(criterion("质差", Double.isNaN(poorPct) ? -1 : (poorPct >= 50 || s.report.sinr < POOR_SINR ? 1 : 0),
                String.format(Locale.US, "SINR 均值 %s dB，低于 %d 的占 %s%%", fmt(s.averageProbeValue()), POOR_SINR, fmt(poorPct))));
        s.triggerResults.add(criterion("切换频繁", s.handovers >= HANDOVER_MANY ? 1 : 0, "通话中切换 " + s.handovers + " 次"));
        s.triggerResults.add(criterion("乒乓", pingPong > 0 ? 1 : 0, pingPong + " 次在 10 秒内切回原小区"));
        s.triggerResults.add(criterion("占用超远小区", Double.isNaN(farthest) ? -1 : (farthest > FAR_CELL_M ? 1 : 0),
                Double.isNaN(farthest) ? "没有工参或定位，算不出距离" : "最远 " + Math.round(farthest) + " m"));
        for (int i = 0; i < s.triggerResults.size(); i++) {
            CriterionResult c = (CriterionResult) s.triggerResults.get(i);
            if (c.code == 1) s.decisions.add(c.name + "：" + c.detail);
        }
        return s;
    }

    private static CriterionResult criterion(String name, int code, String detail) {
        CriterionResult c = new CriterionResult();
        c.name = name;
        c.code = code;
        c.detail = detail;
        return c;
    }

    static String fmt(double v) {
        return Double.isNaN(v) ? "—" : String.format(Locale.US, "%.1f", v);
    }
}
