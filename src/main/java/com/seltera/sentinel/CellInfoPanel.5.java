/*
 * Builds the overlay's information dialogs and status strings. It covers a per-type issue dialog
 * driven by the check results in checkEngine, an import-summary dialog drawn from the app's
 * aggregator session, and text helpers for frequency, signal-point state and simulated cell data.
 * Each dialog is a rounded vertical card assembled through UiFactory, finished with addCloseButton
 * and handed to showInDialog. Row, tab and export listeners receive this panel plus an index or
 * type, so their clicks come back here. checkEngine and occupants must be set before
 * showIssueDialog runs; while checkEngine is null that method returns without showing anything.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 浮层里的各个信息弹层与状态文案。
 */
public class CellInfoPanel {
    private boolean expanded;
    /**
     * Source of the per-type issue lists and counters read by showIssueDialog; nothing is shown
     * while it is null.
     */
    CellRecord4 checkEngine;
    private boolean pendingRefresh;
    /**
     * Passed together with the type-0 issue list to mapView.showIssueOverlay.
     */
    List occupants;
    int lastSelectedIndex = Integer.MIN_VALUE;
    final Context context;
    final OverlayController controller;
    final MapView mapView;
    private TextView statusText;

    /** 问题专题弹层：按专题 type 列出主占用小区所在站点相关的问题明细。 */
    @SuppressWarnings("unchecked")
    final void showIssueDialog(final int type) {
        final CellRecord4 cr = checkEngine;
        if (cr == null) return;
        // The same type indexes issuesByType, totalByType, truncatedByType, the per-technology
        // counts and ANOMALY_TYPE_LABELS, so it must be in range for all of them or an
        // ArrayIndexOutOfBoundsException is thrown.
        final List<ProblemInfo> list = cr.issuesByType[type];

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 关闭监听与各行共用同一个标记
        final boolean[] located = {false};
        // Only type 0 switches the map into the issue overlay and registers the dismiss listener
        // that uses the shared flag; other types leave the map as it is.
        if (type == 0) {
            mapView.showIssueOverlay(list, occupants);
            dialog.setOnDismissListener(new DialogDismissListener4(this, located));
        }

        LinearLayout root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        int p = UiFactory.dp(14f);
        root.setPadding(p, p, p, p);

        TextView title = UiFactory.createText(context,
                RecordTables.ANOMALY_TYPE_LABELS[type] + "：" + list.size() + " 个问题", 15f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        root.addView(title);
        root.addView(UiFactory.createVerticalSpacer(context, 3f));

        StringBuilder sub = new StringBuilder();
        // The subtitle is built in a fixed order: scope counts, filter warning, serving cells,
        // participation for this type, per-technology split, TAC criterion, map behaviour and
        // truncation warning.
        sub.append("范围：主占用小区所在站点（全网共 ").append(cr.totalByType[type])
                .append(" 条，本站相关 ").append(list.size()).append(" 条）。");
        if (!cr.filteredByServing) {
            sub.append("\n⚠ 没有按主占用小区过滤 —— 这份结果是全网原样的。");
        }
        if (cr.servingCells != null && !cr.servingCells.isEmpty()) {
            // Each newline inside servingCells is followed by an ideographic space, so
            // continuation lines are indented under the label.
            sub.append("\n主占用小区：").append(cr.servingCells.replace("\n", "\n\u3000"));
        }
        // The unmatched warning appears only when filtering was applied, because an unfiltered
        // list is network-wide and nothing was left out.
        if (cr.filteredByServing && cr.unmatchedServing > 0) {
            sub.append("\n⚠ 有 ").append(cr.unmatchedServing).append(" 个主占用小区没对上工参（上面标了原因），")
                    .append("它涉及的问题没列进来。");
        }
        sub.append("\n参检：");
        // Participation differs by type: type 0 counts sites with TAC, type 2 sites with height,
        // types 1 and 3 macro cells, and any other type sites with a location. For example,
        // siteCount 120 with 8 sites lacking a location shows 112 participating.
        if (type == 0) {
            sub.append("有 TAC 数据的站点 ").append(cr.sitesWithTac).append(" 个");
            if (cr.sitesWithTac == 0) sub.append("（工参没有 TAC 列，此专题检不了 → 导入含 TAC 列的工参）");
        } else if (type == 2) {
            sub.append("有挂高数据的站点 ").append(cr.sitesWithHeight).append(" 个");
            if (cr.sitesWithHeight == 0) sub.append("（工参没有天线挂高列，此专题检不了）");
        } else if (type == 1 || type == 3) {
            sub.append("宏站小区 ").append(cr.macroCells).append(" 个");
        } else {
            sub.append("有位置的站点 ").append(cr.siteCount - cr.sitesWithoutLocation)
                    .append(" 个（无位置 ").append(cr.sitesWithoutLocation).append(" 个未参与）");
        }
        sub.append("。点任意一条定位到站点视图（此状态下地图不会自动回到你的位置）。");
        if (type == 0 || type == 1 || type == 3) {
            sub.append("\n分制式：4G ").append(cr.lteCountByType[type]).append(" 条 / 5G ")
                    .append(cr.nrCountByType[type]).append(" 条（分开检查、分开比，明细行带制式标注）。");
        }
        if (type == 0 && cr.tacCriterion != null && !cr.tacCriterion.isEmpty()) {
            sub.append("\n口径：").append(cr.tacCriterion).append("。");
        }
        if (type == 0) {
            sub.append("\n本弹层打开期间，地图进入成片渲染：同 TAC 连片一色（同色只是分组提示，以区块中心的 TAC 数字为准）、")
                    .append("问题站红环红标签；点某一条定位后渲染保留，关闭弹层即恢复。");
        } else if (type == 3 || type == 1) {
            sub.append("\n定位后：两端站点之间拉线并标距离；另一制式小区灰显。");
        }
        // The 5000 cap is written literally into the text; the warning depends only on the
        // truncatedByType flag for this type.
        if (cr.truncatedByType[type]) {
            sub.append("\n⚠ 全网问题过多，明细被截断过（前 ").append(5000)
                    .append(" 条）；主占用站相关的实际条数可能略多于所列。");
        }
        root.addView(UiFactory.createText(context, sub.toString(), 10f, UiFactory.TEXT_SECONDARY));
        root.addView(UiFactory.createVerticalSpacer(context, 9f));

        if (list.isEmpty()) {
            root.addView(UiFactory.createText(context, "未发现问题。", 12f, UiFactory.GOOD));
        } else {
            final ScrollView sv = new ScrollView(context);
            LinearLayout cl = UiFactory.createVerticalLayout(context);
            // At most 100 rows are built. For example, 130 issues give 100 rows plus a note that
            // 30 more are not listed and can be seen through the export.
            int show = Math.min(list.size(), 100);
            for (int i = 0; i < show; i++) {
                cl.addView(buildCellRow(list.get(i), dialog, located));
                // Spacers go between rows only, never after the last one.
                if (i < show - 1) cl.addView(UiFactory.createVerticalSpacer(context, 6f));
            }
            if (list.size() > show) {
                cl.addView(UiFactory.createVerticalSpacer(context, 4f));
                cl.addView(UiFactory.createText(context,
                        "还有 " + (list.size() - show) + " 条未列出，用「导出明细」看全量",
                        10f, UiFactory.TEXT_SECONDARY));
            }
            sv.addView(cl, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The scroll area has a fixed 300dp height, so long lists scroll inside the card and
            // the buttons below stay in place.
            sv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UiFactory.dp(300f)));
            root.addView(sv);
        }

        root.addView(UiFactory.createVerticalSpacer(context, 10f));
        // The export button appears only for a non-empty list; its listener receives the same type
        // index.
        if (!list.isEmpty()) {
            TextView exp = UiFactory.createText(context, "导出明细（CSV）", 13f, UiFactory.ACCENT);
            exp.setGravity(Gravity.CENTER);
            exp.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
            exp.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
            exp.setOnClickListener(new WizardItemClickListener(this, type));
            root.addView(exp, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(UiFactory.createVerticalSpacer(context, 6f));
        }
        addCloseButton(root, dialog);
        showInDialog(dialog, root);
    }

    private static String formatTime(long when) {
        // A new formatter is created on each call; it formats epoch milliseconds to the minute in
        // the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(when));
    }

    /** Shows a dialog with information about the most recent cell-plan import. */
    final void showImportInfo() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        int p = UiFactory.dp(14f);
        root.setPadding(p, p, p, p);

        TextView title = UiFactory.createText(context, "工参信息（最近一次导入）", 15f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        root.addView(title);
        root.addView(UiFactory.createVerticalSpacer(context, 8f));

        ActiveSession session = AppState.getInstance().aggregator;
        // A missing or empty session shows import guidance, adds only the close button and returns
        // early.
        if (session == null || session.isEmpty()) {
            root.addView(UiFactory.createText(context,
                    "还没有导入过工参。\n点「工参管理」→「导入工参」选一个 CSV 文件。", 12f, UiFactory.TEXT_SECONDARY));
            addCloseButton(root, dialog);
            showInDialog(dialog, root);
            return;
        }

        // A value of zero or less is treated as not saved and shown as valid for this run only.
        long loadedAt = controller.getElapsedTime();
        root.addView(UiFactory.createKeyValueRow(context, "来源",
                session.fileName.isEmpty() ? "未记录文件名" : session.fileName));
        root.addView(UiFactory.createKeyValueRow(context, "导入时间",
                loadedAt > 0 ? formatTime(loadedAt) : "未落盘（仅本次运行内有效）"));
        root.addView(UiFactory.createKeyValueRowColored(context, "总行数（小区数）",
                session.cells.size() + " 行", UiFactory.ACCENT));
        root.addView(UiFactory.createVerticalSpacer(context, 6f));
        root.addView(UiFactory.createDivider(context, UiFactory.BORDER_COLOR));
        root.addView(UiFactory.createVerticalSpacer(context, 6f));

        // 制式/类型分段表
        TestStats ts = session.computeStats();
        // The header and every row share the 1.7:1:1 weights so the columns line up.
        float[] wts = {1.7f, 1f, 1f};
        root.addView(UiFactory.createSegmentRow(context, new String[]{"制式 / 类型", "小区数", "站址数"}, wts));
        Iterator it = ts.entries.iterator();
        while (it.hasNext()) {
            CategoryStat ct = (CategoryStat) it.next();
            root.addView(UiFactory.createCellRowPlain(context,
                    new String[]{ct.label, String.valueOf(ct.cellCount), String.valueOf(ct.siteCount)}, wts,
                    new int[]{UiFactory.TEXT_PRIMARY, UiFactory.TEXT_PRIMARY, UiFactory.GOOD}, false));
        }
        root.addView(UiFactory.createCellRowPlain(context,
                new String[]{"合计", String.valueOf(ts.startIndex), String.valueOf(ts.endIndex)}, wts,
                new int[]{UiFactory.TEXT_PRIMARY, UiFactory.ACCENT, UiFactory.ACCENT}, true));

        root.addView(UiFactory.createVerticalSpacer(context, 6f));
        CellSnapshot cur = AppState.getInstance().getCurrentCell();
        // The checks run in priority order: matched site, then no cell info reported, then
        // PCI-only ID, then an unmatched ID, and otherwise waiting. A match whose loaded flag is
        // false gets the "·疑似" suffix.
        SiteResult m = session.matchCell(cur);
        String lookupText;
        if (m.hasSite()) {
            lookupText = m.site.key() + "（" + m.message + (m.loaded ? "" : "·疑似") + "）";
        } else if (cur != null && !cur.cellInfoReported) {
            lookupText = "本轮未上报小区信息（" + DisplayFormat.operatorName(cur) + "）";
        } else if (cur != null && cur.getCellIdLong().startsWith("PCI")) {
            lookupText = "本机只上报了 PCI，没有站号-小区号　→ 不按 PCI 推测";
        } else if (cur != null && !cur.getCellIdLong().isEmpty()) {
            lookupText = "未匹配：工参里没有 " + cur.getCellIdLong() + "（只按站号-小区号匹配）";
        } else {
            lookupText = "等待小区数据";
        }
        root.addView(UiFactory.createKeyValueRow(context, "当前服务小区匹配（快照）", lookupText));

        root.addView(UiFactory.createVerticalSpacer(context, 8f));
        root.addView(UiFactory.createDivider(context, UiFactory.BORDER_COLOR));
        root.addView(UiFactory.createVerticalSpacer(context, 8f));
        root.addView(UiFactory.createText(context, buildHelpText(ts, session), 10f, UiFactory.TEXT_SECONDARY));
        addCloseButton(root, dialog);
        showInDialog(dialog, root);
    }

    /** 频点描述：优先用采样自带的，没有就取工参。 */
    private String describeFrequency(FwCellSnapshot ti, SiteInfo site) {
        // The channel comes from ti.rssi and falls back to site.mobileCountryCode when it is not
        // positive. If it is still zero or less, the method returns the not-provided text.
        int ch = ti.rssi;
        if (ch <= 0 && site != null) ch = site.mobileCountryCode;
        if (ch <= 0) return "本文件未提供";
        // 制式优先用采样字段，工参兜底
        String typ = !ti.networkType.isEmpty() ? ti.networkType
                : (site != null ? site.name : "");
        if (typ.isEmpty()) {
            return ch + "（记录里没写制式，不换算频段/频率）";
        }
        // Only an exact "NR" selects the NR conversions; any other non-empty type goes through the
        // EARFCN tables.
        boolean nr = "NR".equals(typ);
        int band = nr ? BandTable.nrArfcnToBand(ch) : BandTable.bandForEarfcn(ch);
        double mhz = nr ? BandTable.nrArfcnToFrequency(ch) : BandTable.earfcnToFrequency(ch);
        StringBuilder sb = new StringBuilder();
        sb.append(ch);
        // Band and MHz are appended only when positive. With channel c, band b and frequency f,
        // the text reads c（Bb） followed by f to two decimals and " MHz"; an unknown band leaves
        // just the number.
        if (band > 0) sb.append(nr ? "（n" : "（B").append(band).append("）");
        if (mhz > 0) {
            sb.append("　").append(String.format(java.util.Locale.US, "%.2f", mhz)).append(" MHz");
        }
        // Marks that the channel came from the site because the sample's own value was not
        // positive.
        if (ti.rssi <= 0) sb.append("（取自工参）");
        return sb.toString();
    }

    /** 信号点打点状态行：点数、另一参数打的点、无定位点，以及未落点/停止/未记录的提示。 */
    private String describeSignalPoints(CellSnapshot cur, AppState s) {
        if (cur == null) return "信号点：—";
        // When no metric switch is enabled, the method returns before any samples are read.
        if (!DiagPointSwitch.isAnyEnabled()) return "信号点：未打点　→ 点上方「RSRP」「SINR」开始";
        String key = AppState.cellKey(cur);
        List ests = s.getSamples(key);
        StringBuilder sb = new StringBuilder("信号点 ");
        sb.append(ests.size()).append(" 个（").append(DiagPointSwitch.currentMetricName()).append("）");
        int foreign = 0;
        boolean now = DiagPointSwitch.isSinrOnly();
        // A sample whose valid flag differs from the current isSinrOnly value is counted as
        // plotted with the other metric.
        for (int i = ests.size() - 1; i >= 0; i--) {
            if (((Sample2) ests.get(i)).valid != now) foreign++;
        }
        if (foreign > 0) sb.append("（另 ").append(foreign).append(" 点按另一种参数打的，画成灰色）");
        int noLoc = 0;
        for (int i = 0; i < ests.size(); i++) {
            // Samples flagged roaming are counted as points without a location fix.
            if (((Sample2) ests.get(i)).roaming) noLoc++;
        }
        if (noLoc > 0) {
            sb.append("；其中 ").append(noLoc)
                    .append(" 点无定位（图上空心三角，位置按前后点推算）");
        }
        LabeledValue dropped = s.getStats(key);
        // last is the timestamp of the newest sample, or 0 when the list is empty, so any recorded
        // drop counts as newer.
        long last = ests.isEmpty() ? 0 : ((Sample2) ests.get(ests.size() - 1)).timestamp;
        // Only one note is added, in priority order. A drop note is shown if the drop is newer
        // than the last point and under 2000 ms old; otherwise a stopped-service note, then a
        // not-recording-or-overflowed note. For example, a drop at 10500 with the last point at
        // 10000 and the clock at 11200 is 700 ms old and shows its label.
        if (dropped.value > last && System.currentTimeMillis() - dropped.value < 2000) {
            sb.append("；上一拍未落点：").append(dropped.label);
        } else if (!s.isServiceRunning()) {
            sb.append("；已停止读取，信号点定格");
        } else if (!s.recording || s.overflowed) {
            sb.append("；未在记录（打点与「开始记录」同起同停），信号点定格");
        }
        return sb.toString();
    }

    /** 标签按钮，点击时带上标签序号。 */
    private TextView createTabButton(String text, int index) {
        TextView tab = UiFactory.createText(context, text, 11.5f, UiFactory.TEXT_PRIMARY);
        tab.setPadding(UiFactory.dp(9f), UiFactory.dp(6f), UiFactory.dp(9f), UiFactory.dp(6f));
        // IndexClickListener gets this panel and the tab index, so the click is handled back on
        // the panel.
        tab.setOnClickListener(new IndexClickListener(this, index));
        return tab;
    }

    /** 模拟工参状态行；本卡和别的卡都没有时返回空串。 */
    private String simulatedImportSummary() {
        int shown = CollectManager.listCurrentOperatorCells().size();
        String carrier = CollectManager.currentOperator();
        String other = CollectManager.otherOperatorsSummary(carrier);
        // An empty string is returned when neither this SIM's operator nor any other operator has
        // simulated cells, so callers can test isEmpty.
        if (shown == 0 && other.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        if (shown == 0) {
            // 本卡没有而别的卡有
            sb.append("模拟工参：本卡（").append(carrier.isEmpty() ? "运营商未识别" : carrier)
                    .append("）还没有　·　已有的是 ").append(other).append("（切到那张卡才呈现）");
            return sb.toString();
        }
        // An unrecognised carrier is shown as unfiltered; the count still comes from
        // listCurrentOperatorCells.
        sb.append("模拟工参（本卡").append(carrier.isEmpty() ? "运营商未识别，未过滤" : " " + carrier)
                .append("）：").append(shown).append(" 小区");
        if (!other.isEmpty()) sb.append("　·　另有 ").append(other);
        // The hidden note is added only in this branch, when this SIM has simulated cells.
        if (!CollectManager.isShowEnabled(context)) {
            sb.append("　· 已隐藏（地图管理 → 模拟工参）");
        }
        return sb.toString();
    }

}
