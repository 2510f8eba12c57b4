/*
 * Builds a scrollable overview page once in the constructor: an operator hero card, the serving
 * cell with three signal cards, a signal-history chart with two curve toggles, supplementary cell
 * parameters, registration and bearing, and an NR card. Each value TextView is kept in a field.
 * The overriding onRefresh() reads the current CellSnapshot from the CellStatsManager singleton and
 * rewrites every field, the chart data and the history summary, and it does nothing when there is
 * no snapshot. Toggle state lives in the static DiagPointSwitch flags, which ToggleClickListener
 * changes and then hands back to styleToggle. The chart's clicks go to ZoomClickListener, and the
 * static lastSummary is shared by every instance.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * "网络运营商" overview page: operator logo and name, SIM-card / registration /
 * data-service states, the serving cell with its signal cards, a signal history
 * chart whose RSRP and SINR curves toggle independently, then detail sections for
 * cell parameters, network registration & bearing, and the NR cell.
 */
public class OverviewPage extends FormPage {

    /**
     * Package-visible and reassigned to CellStatsManager.cellKey(snap) on every refresh, so it
     * names the cell whose histories the chart currently holds; nothing in this class reads it
     * back.
     */
    String sourceTag;

    private final OpLogoView operatorLogo;
    private final TextView operatorName, operatorBadge, plmnLine, simStatus, regStatus, dataService;
    /**
     * Index 0 is RSRP, 1 is RSRQ and 2 is SINR; the constructor loop and bindSignal's switch both
     * depend on this order.
     */
    private final TextView[] signalValues = new TextView[3];
    private final TextView signalSummary, cellNote, builtLine;

    final ChartView chartView;
    /**
     * A single instance reused on every refresh; CardSeries.fillFromLists refills it in place
     * before it is handed to chartView.setData.
     */
    private final CardSeries chartData = new CardSeries();
    private TextView rsrpToggle, sinrToggle, chartHint;
    private final TextView historyText;

    private final TextView siteCellId, pci, arfcn, frequency, band, tac;

    private final TextView bandwidth, bandwidthSource, connState, ciNci, mccMnc, extraPlmn,
            fiveGSwitch, fiveGA, primaryCellNote;
    private final TextView regState, voiceDomain, dataDomain, channelNumber, cellBandwidths,
            duplexMode, carrierAgg, availableServices, registeredPlmn, searchStatus, networkCountry,
            simOperatorId, dataConnState;
    private final TextView nrTac, nrPci, nrCi, nciSplit, nrArfcn, nrBand, nrDownlinkFreq;
    private final TextView ssRsrp, ssRsrq, ssSinr, csiRsrp, csiRsrq, csiSinr, csiCqi;
    private final LinearLayout nrSection;
    /**
     * Kept as a field so the section title can be hidden together with nrSection when no NR data
     * is present.
     */
    private View nrHeader;

    /**
     * Upper bound on how many history samples fillFromLists copies into chartData on each refresh.
     */
    private static final int MAX_SAMPLES = 300;

    /** Host activity, or null. */
    final MainActivity getHostActivity() {
        // Returns null for any other Context, so callers must check the result before use.
        return this.context instanceof MainActivity ? (MainActivity) this.context : null;
    }

    public OverviewPage(Context context) {
        // content is inherited and used right after super returns; the order of the addView calls
        // below is the on-screen order of the sections.
        super(context);

        // HERO
        content.addView(UiFactory.createSectionTitle(context, "网络运营商"));
        LinearLayout opCard = UiFactory.createCard(context);

        ViewGroup heroRow = UiFactory.createRow(context);
        operatorLogo = new OpLogoView(context, 32f);
        heroRow.addView(operatorLogo);
        LinearLayout heroText = UiFactory.createVerticalLayout(context);
        // Zero width with weight 1 gives the text column all the width left beside the logo, plus
        // a 10dp gap from it.
        LinearLayout.LayoutParams htp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        htp.setMargins(UiFactory.dp(10), 0, 0, 0);
        heroText.setLayoutParams(htp);
        ViewGroup nameRow = UiFactory.createRow(context);
        operatorName = UiFactory.createText(context, "—", 15f, UiFactory.ACCENT);
        operatorName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The name takes the remaining row width, which pushes the badge to the row's right end.
        nameRow.addView(operatorName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        operatorBadge = UiFactory.createTag(context, "—", UiFactory.ACCENT, Color.WHITE);
        nameRow.addView(operatorBadge);
        heroText.addView(nameRow);
        plmnLine = UiFactory.createText(context, "PLMN —", 11f, UiFactory.TEXT_SECONDARY);
        plmnLine.setPadding(0, UiFactory.dp(3), 0, 0); heroText.addView(plmnLine);
        simStatus = UiFactory.createText(context, "SIM 卡状态：—", 11f, UiFactory.TEXT_SECONDARY);
        simStatus.setPadding(0, UiFactory.dp(2), 0, 0); heroText.addView(simStatus);
        regStatus = UiFactory.createText(context, "网络注册：—", 11f, UiFactory.TEXT_SECONDARY);
        regStatus.setPadding(0, UiFactory.dp(2), 0, 0); heroText.addView(regStatus);
        dataService = UiFactory.createText(context, "数据业务：—", 11f, UiFactory.TEXT_SECONDARY);
        dataService.setPadding(0, UiFactory.dp(2), 0, 0); heroText.addView(dataService);
        heroRow.addView(heroText);
        opCard.addView(heroRow);
        opCard.addView(UiFactory.createDivider(context, UiFactory.TILE_BORDER));
        // These two rows sit under the divider in the operator card and are filled at the very end
        // of onRefresh().
        fiveGSwitch = addValueRow(opCard, "5G 开关");
        fiveGA = addValueRow(opCard, "5G-A");
        content.addView(opCard);

        // Serving cell
        content.addView(UiFactory.createSectionTitle(context, "服务小区"));
        LinearLayout scCard = UiFactory.createCard(context);
        siteCellId = addValueRow(scCard, "站号-小区号");
        pci = addValueRow(scCard, "PCI");
        arfcn = addValueRow(scCard, "频点号");
        frequency = addValueRow(scCard, "频点");
        band = addValueRow(scCard, "BAND");
        tac = addValueRow(scCard, "TAC");
        scCard.addView(UiFactory.createDivider(context, UiFactory.TILE_BORDER));
        String[] sigNames = {"RSRP", "RSRQ", "SINR"};
        ViewGroup sigRow = UiFactory.createRow(context);
        for (int i = 0; i < 3; i++) {
            // Takes child 0 as the value text, so the cast depends on createHeroCardLayout putting
            // the value TextView first.
            ViewGroup cell = UiFactory.createHeroCardLayout(context, "—", "", sigNames[i], UiFactory.TEXT_SECONDARY);
            signalValues[i] = (TextView) cell.getChildAt(0);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            sp.setMargins(UiFactory.dp(2), 0, UiFactory.dp(2), 0);
            sigRow.addView(cell, sp);
        }
        scCard.addView(sigRow);
        signalSummary = UiFactory.createText(context, "", 10.5f, UiFactory.TEXT_SECONDARY);
        signalSummary.setPadding(0, UiFactory.dp(7), 0, 0);
        scCard.addView(signalSummary);
        cellNote = UiFactory.createText(context, "", 10.5f, UiFactory.WARN);
        cellNote.setPadding(0, UiFactory.dp(4), 0, 0);
        // Starts hidden; onRefresh() shows it only when the snapshot carries a non-empty cell note.
        cellNote.setVisibility(View.GONE);
        scCard.addView(cellNote);
        builtLine = UiFactory.createText(context, "", 10.5f, UiFactory.ACCENT);
        builtLine.setPadding(0, UiFactory.dp(4), 0, 0);
        // Also starts hidden and is shown only when DisplayFormat.operatorLabel returns non-empty
        // text.
        builtLine.setVisibility(View.GONE);
        scCard.addView(builtLine);
        content.addView(scCard);

        // History chart
        content.addView(UiFactory.createSectionTitle(context, "信号历史（最近 60 秒）"));
        ViewGroup chCard = UiFactory.createCard(context);
        UiFactory.Flow toggles = UiFactory.createFlow(context);
        toggles.setPadding(0, 0, 0, UiFactory.dp(8));
        // Two independent toggles for the RSRP and SINR curves
        rsrpToggle = createToggle(context, "RSRP 曲线", true);
        sinrToggle = createToggle(context, "SINR 曲线", false);
        toggles.addView(rsrpToggle);
        toggles.addView(sinrToggle);
        chCard.addView(toggles);
        // map-point hint; text is set on each refresh
        chartHint = UiFactory.createText(context, "", 10.5f, UiFactory.TEXT_SECONDARY);
        chartHint.setPadding(0, 0, 0, UiFactory.dp(8));
        chCard.addView(chartHint);
        chartView = new ChartView(context);
        chCard.addView(chartView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The listener receives the page itself rather than the chart.
        chartView.setOnClickListener(new ZoomClickListener(this));
        historyText = UiFactory.createText(context, "", 10.5f, UiFactory.TEXT_SECONDARY);
        historyText.setPadding(0, UiFactory.dp(6), 0, 0);
        chCard.addView(historyText);
        content.addView(chCard);

        // Service-cell parameters (supplementary)
        content.addView(UiFactory.createSectionTitle(context, "小区参数（补充）"));
        LinearLayout ctCard = UiFactory.createCard(context);
        bandwidth = addValueRow(ctCard, "带宽");
        bandwidthSource = addValueRow(ctCard, "带宽来源");
        connState = addValueRow(ctCard, "连接状态");
        ciNci = addValueRow(ctCard, "CI / NCI（十进制原值）");
        mccMnc = addValueRow(ctCard, "MCC / MNC");
        extraPlmn = addValueRow(ctCard, "附加 PLMN（共享网络）");
        primaryCellNote = addValueRow(ctCard, "主小区说明");
        content.addView(ctCard);

        // Registration & bearing
        content.addView(UiFactory.createSectionTitle(context, "网络注册与承载"));
        LinearLayout regCard = UiFactory.createCard(context);
        regState = addValueRow(regCard, "注册状态");
        voiceDomain = addValueRow(regCard, "语音域（CS）");
        dataDomain = addValueRow(regCard, "数据域（PS）");
        channelNumber = addValueRow(regCard, "信道号 channelNumber");
        cellBandwidths = addValueRow(regCard, "小区带宽 cellBandwidths");
        duplexMode = addValueRow(regCard, "双工方式");
        carrierAgg = addValueRow(regCard, "载波聚合");
        availableServices = addValueRow(regCard, "可用业务");
        registeredPlmn = addValueRow(regCard, "注册 PLMN");
        searchStatus = addValueRow(regCard, "搜网状态");
        networkCountry = addValueRow(regCard, "网络国家码");
        simOperatorId = addValueRow(regCard, "SIM 运营商 ID");
        dataConnState = addValueRow(regCard, "数据连接状态");
        content.addView(regCard);

        // NR
        nrHeader = UiFactory.createSectionTitle(context, "NR 小区（SS 广播 / CSI 业务）");
        content.addView(nrHeader);
        nrSection = UiFactory.createCard(context);
        nrTac = addValueRow(nrSection, "NR-TAC");
        nrPci = addValueRow(nrSection, "NR-PCI");
        nrCi = addValueRow(nrSection, "NR-CI (NCI)");
        nciSplit = addValueRow(nrSection, "NCI 拆分 24+12");
        nrArfcn = addValueRow(nrSection, "NR-ARFCN");
        nrBand = addValueRow(nrSection, "NR 频段");
        nrDownlinkFreq = addValueRow(nrSection, "NR 下行频率");
        ssRsrp = addValueRow(nrSection, "SS-RSRP");
        ssRsrq = addValueRow(nrSection, "SS-RSRQ");
        ssSinr = addValueRow(nrSection, "SS-SINR");
        csiRsrp = addValueRow(nrSection, "CSI-RSRP");
        csiRsrq = addValueRow(nrSection, "CSI-RSRQ");
        csiSinr = addValueRow(nrSection, "CSI-SINR");
        csiCqi = addValueRow(nrSection, "CSI-CQI");
        content.addView(nrSection);
    }

    private String formatFrequencyList(int[] values) {
        // Null or empty means the device reported nothing. Otherwise each value goes through
        // BandTable.formatFrequency, values are joined with " + ", and an empty format result
        // prints the raw kHz with an abnormal-value mark.
        if (values == null || values.length == 0) return "本机未上报";
        StringBuilder b = new StringBuilder();
        for (int v : values) {
            if (b.length() > 0) b.append(" + ");
            String mhz = BandTable.formatFrequency(v);
            b.append(mhz.isEmpty() ? (v + " kHz（异常值）") : mhz);
        }
        return b.toString();
    }

    /** Bracketed slot tag of the snapshot, or "" when there is none. */
    private String cellTag(CellSnapshot snap) {
        // The trailing space lets the tag be prefixed directly to other text.
        return snap == null ? "" : "[" + snap.describeSlot() + "] ";
    }

    private String buildHistoryText(CellSnapshot snap, CellStatsManager mgr) {
        // Builds a one-line summary: slot tag, recording state, then the cells occupied in the
        // last 60 seconds. The early returns cover the no-toggle, too-few-samples and no-label
        // cases.
        boolean serviceRunning = mgr.isServiceRunning();
        String tag = cellTag(snap);
        // With both curve toggles off, only a prompt is shown and no history is examined.
        if (!DiagPointSwitch.isAnyEnabled()) {
            return tag + "曲线未打点　→ 点上方「RSRP 曲线」「SINR 曲线」开始";
        }
        String core = tag + DiagPointSwitch.describeState(serviceRunning);
        // Fewer than two timestamps are treated as "still waiting for samples".
        if (snap == null || snap.timeList == null || snap.timeList.size() < 2) {
            return core + "　等待采样…";
        }
        // 60000 ms is the 60-second window named in the chart's section title; older samples are
        // skipped.
        long cutoff = System.currentTimeMillis() - 60000;
        List<String> recent = new ArrayList<>();
        for (int i = 0; i < snap.timeList.size(); i++) {
            if (snap.timeList.get(i) < cutoff) continue;
            // labelHistory may be shorter than timeHistory; an index past its end counts as an
            // unlabelled sample.
            String label = i < snap.cellKeyList.size() ? snap.cellKeyList.get(i) : null;
            if (label == null || label.isEmpty()) continue;
            // Only consecutive duplicates collapse. Labels A, A, B, B, A become [A, B, A], which
            // is reported as 2 switches, so returning to an earlier cell counts as a change.
            if (recent.isEmpty() || !recent.get(recent.size() - 1).equals(label)) recent.add(label);
        }
        if (recent.isEmpty()) return core + "　本机未上报小区标识，无法记录变更";
        // A single distinct label means the device stayed on one cell for the whole window.
        if (recent.size() == 1) return core + "　最近 60 秒未发生小区变更，一直占 " + recent.get(0);
        StringBuilder b = new StringBuilder(core);
        // The switch count is one less than the number of distinct runs, e.g. [A, B, A] gives 2.
        b.append("　最近 60 秒切换 ").append(recent.size() - 1).append(" 次：");
        for (int i = 0; i < recent.size(); i++) {
            if (i > 0) b.append(" → ");
            b.append(recent.get(i));
        }
        return b.toString();
    }

    /** Status text passed to the chart. */
    private String chartStatusText(CellStatsManager mgr) {
        // The chart's status text depends only on whether the manager reports the service as
        // running.
        if (!mgr.isServiceRunning())
            return "当前未读取状态数据（退到后台了）　→ 回到 App 即恢复";
        return "正在读取，但曲线未打点　→ 点上方按钮开始（不点不记）";
    }

    private TextView createToggle(Context context, String text, final boolean isRsrp) {
        TextView t = UiFactory.createText(context, text, 11.5f, UiFactory.TEXT_SECONDARY);
        t.setPadding(UiFactory.dp(9), UiFactory.dp(6), UiFactory.dp(9), UiFactory.dp(6));
        t.setClickable(true);
        // The listener gets the page, the flag it controls and the view to restyle.
        t.setOnClickListener(new ToggleClickListener(this, isRsrp, t));
        styleToggle(t, isRsrp ? DiagPointSwitch.rsrpEnabled : DiagPointSwitch.sinrEnabled, isRsrp);
        return t;
    }

    /** On = coloured text on a soft tint; off = grey text on the panel colour. */
    final void styleToggle(TextView t, boolean on, boolean isRsrp) {
        if (t == null) return;
        // RSRP uses badColor and SINR uses accentColor. When on, the pill background is the panel
        // colour blended 22% toward that colour, and the 999 radius makes fully rounded ends.
        int color = isRsrp ? UiFactory.BAD : UiFactory.ACCENT;
        t.setTextColor(on ? color : UiFactory.TEXT_SECONDARY);
        t.setBackground(on
                ? UiFactory.solidRound(UiFactory.blendColors(UiFactory.PANEL_COLOR, color, 0.22f), 999)
                : UiFactory.solidRound(UiFactory.PANEL_COLOR, 999));
    }

    /** Map-point hint line under the toggles. */
    private void refreshChartHint() {
        if (chartHint == null) return;
        String text;
        // Three cases. With no toggle on, the hint prompts and turns warnColor. With a toggle on,
        // recording set and paused clear, it names the metric in use. Any other state shows the
        // not-plotting hint that points to "start recording".
        if (!DiagPointSwitch.isAnyEnabled()) {
            text = "地图信号点：未打点　→ 打开任意一个开关、并开始记录即开始（1 秒 1 点）";
        } else if (CellStatsManager.getInstance().recording
                && !CellStatsManager.getInstance().paused) {
            text = "地图信号点：按 " + DiagPointSwitch.currentMetricName() + "（取过去 5 秒平均，1 秒 1 点）";
            // With both toggles on, the note says RSRP is the metric used.
            if (DiagPointSwitch.rsrpEnabled && DiagPointSwitch.sinrEnabled) text += "　两个都开时按 RSRP";
            if (DiagPointSwitch.isSinrOnly()) text += "　SINR 恒 0 的机型请改看 RSRP";
        } else {
            text = "地图信号点：未打点　→ 打点与「开始记录」同起同停，先开始记录（1 秒 1 点）";
        }
        chartHint.setText(text);
        chartHint.setTextColor(DiagPointSwitch.isAnyEnabled() ? UiFactory.TEXT_SECONDARY : UiFactory.WARN);
    }

    /**
     * Fill one signal card. SINR shows N/A when flagged unmeasured, or when a
     * SINR value comes without RSRP.
     */
    private void bindSignal(int idx, CellSnapshot snap) {
        // Picks the value for the card at idx; only the SINR card reads the unmeasured flag.
        TextView v = signalValues[idx];
        Integer val; boolean sinrUnmeasured = false;
        switch (idx) {
            case 0: val = snap.lteRsrp; break;
            case 1: val = snap.lteRsrq; break;
            default: val = snap.lteSinr; sinrUnmeasured = snap.noSignalStable; break;
        }
        // SINR shows N/A, smaller and grey, when it is flagged unmeasured or has a value while
        // hasValidSinr() is false. For example, a reported SINR of 0 shows N/A, while SINR null
        // shows "—".
        if (idx == 2 && (sinrUnmeasured || (val != null && !snap.hasValidSinr()))) {
            v.setText("N/A");
            v.setTextSize(16f);
            v.setTextColor(UiFactory.TEXT_SECONDARY);
        } else {
            v.setText(val == null ? "—" : String.valueOf(val));
            v.setTextSize(19f);
            // The colour helpers receive val even when it is null, for the "—" case.
            v.setTextColor(idx == 0 ? UiFactory.rsrpColor(val)
                    : idx == 1 ? UiFactory.rsrqTint(val) : UiFactory.sinrColor(val));
        }
    }

    /** Last logged builder line; each change is logged once. */
    private static String lastSummary = "";

    @Override
    public void onRefresh() {
        // Full refresh of every view from the current snapshot. The string fields read with
        // isEmpty() below must be non-null, or this throws.
        CellStatsManager mgr = CellStatsManager.getInstance();
        CellSnapshot snap = mgr.getCurrentCell();
        if (snap == null) return;
        // Name fallback chain: operatorName, then networkOperatorName, then CellSnapshot.operatorName
        // applied to operatorCode.
        String op = snap.operatorName != null && !snap.operatorName.isEmpty()
                ? snap.operatorName : snap.networkOperatorName;
        if (op == null || op.isEmpty()) op = CellSnapshot.operatorName(snap.operatorCode);
        operatorName.setText(op);
        // The badge prefers radioType, then rsrpText, and shows "no service" when both are empty.
        operatorBadge.setText(snap.servingCellName != null && !snap.servingCellName.isEmpty() ? snap.servingCellName : (snap.dataNetworkText.isEmpty() ? "无服务" : snap.dataNetworkText));
        operatorBadge.setBackground(UiFactory.solidRound(UiFactory.carrierColor(snap.operatorCode), 999));
        operatorLogo.setOperatorName(snap.operatorCode);
        // A negative mcc means unknown, and then the MNC is not shown either.
        plmnLine.setText("PLMN " + (snap.operatorCode.isEmpty() ? "—" : snap.operatorCode)
                + "　MCC/MNC " + (snap.mcc < 0 ? "—" : snap.mcc + "/" + snap.mnc));
        // The SIM status line is filled from tacText, with "not reported" when it is null or
        // empty.
        simStatus.setText("SIM 卡状态：" + (snap.simStateText == null || snap.simStateText.isEmpty() ? "本机未上报" : snap.simStateText));
        regStatus.setText("网络注册：" + snap.getRegText());
        dataService.setText("数据业务：" + snap.getDataCardText());
        // green only when the state is known and data is on this card
        dataService.setTextColor(snap.regStatusCode < 0 || !snap.dataOnThisCard
                ? UiFactory.TEXT_SECONDARY : UiFactory.GOOD);

        bindSignal(0, snap);
        bindSignal(1, snap);
        bindSignal(2, snap);
        // The same alive flag feeds both text and colour so they stay consistent.
        boolean alive = mgr.isServiceRunning();
        signalSummary.setText(DisplayFormat.refreshStatus(snap, alive));
        signalSummary.setTextColor(DisplayFormat.colorFor(snap, alive));
        if (snap.sharingNote.isEmpty()) { cellNote.setVisibility(View.GONE); }
        else { cellNote.setText(snap.sharingNote); cellNote.setVisibility(View.VISIBLE); }
        String built = DisplayFormat.operatorLabel(snap);
        // Logs only when the builder line differs from the last one logged; -1 for wbCells means
        // no site table exists.
        if (!built.equals(lastSummary)) {
            lastSummary = built;
            // log each distinct builder line once
            Log.i("SentinelBuilder", "承建方行=\"" + built + "\" key=" + snap.getCellIdLong()
                    + " wbCells=" + (CellStatsManager.getInstance().siteTable == null ? -1
                            : CellStatsManager.getInstance().siteTable.sites.size()));
        }
        if (built.isEmpty()) {
            builtLine.setVisibility(View.GONE);
        } else {
            builtLine.setText(built);
            // Accent colour when DisplayFormat.hasBandInfo is true, otherwise secondary text
            // colour.
            builtLine.setTextColor(DisplayFormat.hasBandInfo(snap)
                    ? UiFactory.ACCENT : UiFactory.TEXT_SECONDARY);
            builtLine.setVisibility(View.VISIBLE);
        }

        // True when nrActive is set and radioType is not "LTE" (NSA keeps the LTE anchor), or when
        // radioType is "NR"; it selects NR rather than LTE fields for the serving-cell rows.
        boolean nrMode = (snap.hasNr && !"LTE".equals(snap.servingCellName)) || "NR".equals(snap.servingCellName);

        // 服务小区 rows show "—" while the cell identity isn't reported
        boolean reported = snap.servingValid;
        // The cell id is read only when the identity is reported.
        String cellId = reported ? (nrMode ? snap.getCellIdLong() : snap.getEcgiText()) : "";
        if (!reported) {
            siteCellId.setText("本机未上报（" + DisplayFormat.operatorName(snap) + "）");
            siteCellId.setTextColor(UiFactory.WARN);
        } else {
            // Reported but empty shows "—" in the primary colour; a real id is highlighted in
            // accent.
            siteCellId.setText(cellId.isEmpty() ? "—" : cellId);
            siteCellId.setTextColor(cellId.isEmpty() ? UiFactory.TEXT_PRIMARY : UiFactory.ACCENT);
        }
        // An unreported identity blanks all five rows whatever the radio mode.
        if (!reported) {
            pci.setText("—"); arfcn.setText("—"); frequency.setText("—");
            band.setText("—"); tac.setText("—");
        } else if (nrMode) {
            pci.setText(snap.nrPci >= 0 ? String.valueOf(snap.nrPci) : "—");
            // ARFCN and frequency need values above 0, while PCI and TAC accept 0; negative values
            // mean unknown.
            arfcn.setText(snap.nrEarfcn > 0 ? String.valueOf(snap.nrEarfcn) : "—");
            frequency.setText(snap.nrDistance > 0 ? DisplayFormat.formatDouble(snap.nrDistance, 2) + " MHz" : "—");
            band.setText(DisplayFormat.formatOperator(snap.nrCgi, snap.nrBand, true, snap.nrTechnology));
            tac.setText(snap.nrChannel >= 0 ? String.valueOf(snap.nrChannel) : "—");
        } else {
            pci.setText(snap.servingPci >= 0 ? String.valueOf(snap.servingPci) : "—");
            arfcn.setText(snap.servingEarfcn > 0 ? String.valueOf(snap.servingEarfcn) : "—");
            frequency.setText(snap.servingDistance > 0 ? DisplayFormat.formatDouble(snap.servingDistance, 2) + " MHz" : "—");
            band.setText(DisplayFormat.formatOperator(snap.servingCgi, snap.servingBand, false, snap.servingTechnology));
            tac.setText(snap.servingChannel >= 0 ? String.valueOf(snap.servingChannel) : "—");
        }

        // Restyled on every refresh so the toggles follow the static DiagPointSwitch flags even
        // when they changed elsewhere.
        styleToggle(rsrpToggle, DiagPointSwitch.rsrpEnabled, true);
        styleToggle(sinrToggle, DiagPointSwitch.sinrEnabled, false);
        refreshChartHint();
        sourceTag = CellStatsManager.cellKey(snap);
        // Copies the parallel history lists, capped at MAX_SAMPLES, into the reused chartData
        // before the chart is given it.
        CardSeries.fillFromLists(chartData, snap.describeSlot(), cellTag(snap),
                snap.rsrpLteList, snap.rsrpNrList, snap.sinrLteList, snap.sinrNrList,
                snap.timeList, snap.cellKeyList, snap.flagList,
                snap.noSignalStable, MAX_SAMPLES);
        chartView.setData(chartData, chartStatusText(mgr));
        historyText.setText(buildHistoryText(snap, mgr));
        historyText.setTextColor(DiagPointSwitch.isAnyEnabled() ? UiFactory.TEXT_SECONDARY : UiFactory.WARN);

        // service-cell parameters (supplementary)
        bandwidth.setText(snap.servingBandwidth > 0 ? BandTable.formatFrequency(snap.servingBandwidth) : "本机未上报");
        bandwidthSource.setText(DisplayFormat.stateNote(snap));
        connState.setText(snap.servingStatus.isEmpty() ? "—" : snap.servingStatus);
        ciNci.setText(DisplayFormat.formatCellId(snap));
        mccMnc.setText(snap.mcc < 0 ? "—" : snap.mcc + " / " + snap.mnc);
        extraPlmn.setText(snap.additionalPlmns.isEmpty() ? "无" : snap.additionalPlmns);
        // The NSA test (NR active with an LTE radio type) must come before the plain nrActive
        // test, or NSA would be labelled SA.
        if (snap.hasNr && "LTE".equals(snap.servingCellName)) {
            primaryCellNote.setText("NSA：本页显示 LTE 锚点，NR 小区见下方");
        } else if (snap.hasNr) {
            primaryCellNote.setText("SA / NR 独立承载，本页即 NR 小区");
        } else {
            primaryCellNote.setText("仅 LTE，无 NR 小区");
        }

        // registration & bearing
        regState.setText(snap.getRegText());
        // The detail, when present, is appended in full-width parentheses after the state; an
        // empty state shows "—" and drops the detail.
        voiceDomain.setText(snap.voiceRegStatus.isEmpty() ? "—" : snap.voiceRegStatus + (snap.voiceRegNetworkType.isEmpty() ? "" : "（" + snap.voiceRegNetworkType + "）"));
        dataDomain.setText(snap.regStatus.isEmpty() ? "—" : snap.regStatus + (snap.regNetworkType.isEmpty() ? "" : "（" + snap.regNetworkType + "）"));
        channelNumber.setText(snap.channelNumber > 0 ? String.valueOf(snap.channelNumber) : "未上报");
        cellBandwidths.setText(formatFrequencyList(snap.cellBandwidths));
        duplexMode.setText(snap.duplexMode.isEmpty() ? "—" : snap.duplexMode);
        carrierAgg.setText(snap.carrierAggregationActive ? "已启用" : "未启用");
        // Hides or shows the whole carrier-aggregation row, not just its value.
        setRowVisible(carrierAgg, snap.carrierAggregationReported);
        availableServices.setText(snap.availableServices.isEmpty() ? "—" : snap.availableServices);
        registeredPlmn.setText(snap.plmnText.isEmpty() ? "—" : snap.plmnText);
        searchStatus.setText(snap.isSearching ? "搜网中" : "已稳定驻留");
        networkCountry.setText(snap.networkCountryIso.isEmpty() ? "—" : snap.networkCountryIso);
        // A negative simOperatorId means unknown; otherwise the id is shown with the optional
        // detail in parentheses.
        simOperatorId.setText(snap.simCarrierId < 0 ? "—" : snap.simCarrierId + (snap.simCarrierName.isEmpty() ? "" : "（" + snap.simCarrierName + "）"));
        dataConnState.setText((snap.dataStateText.isEmpty() ? "—" : snap.dataStateText)
                + (snap.dataEnabled ? "　数据开关已开" : "　数据开关已关"));

        // NR
        boolean showNr = snap.hasNr || snap.nrSsRsrp != null || snap.nrCsiRsrp != null || "NR".equals(snap.servingCellName);
        nrSection.setVisibility(showNr ? View.VISIBLE : View.GONE);
        // Null-checked before use.
        if (nrHeader != null) nrHeader.setVisibility(showNr ? View.VISIBLE : View.GONE);
        nrTac.setText(snap.nrChannel >= 0 ? String.valueOf(snap.nrChannel) : "—");
        nrPci.setText(snap.nrPci >= 0 ? String.valueOf(snap.nrPci) : "—");
        nrCi.setText(snap.nrTimestamp > 0 ? String.valueOf(snap.nrTimestamp) : "—");
        // A non-positive NCI shows "—" in both the raw and the split rows.
        nciSplit.setText(snap.nrTimestamp > 0 ? CellSnapshot.formatGnbCell(snap.nrTimestamp) : "—");
        nrArfcn.setText(snap.nrEarfcn > 0 ? String.valueOf(snap.nrEarfcn) : "—");
        nrBand.setText(DisplayFormat.formatOperator(snap.nrCgi, snap.nrBand, true, snap.nrTechnology));
        nrDownlinkFreq.setText(snap.nrDistance > 0 ? DisplayFormat.formatDouble(snap.nrDistance, 2) + " MHz" : "—");
        ssRsrp.setText(DisplayFormat.formatInteger(snap.nrSsRsrp));
        ssRsrq.setText(DisplayFormat.formatInteger(snap.nrSsRsrq));
        ssSinr.setText(DisplayFormat.formatInteger(snap.nrSsSinr));
        csiRsrp.setText(DisplayFormat.formatInteger(snap.nrCsiRsrp));
        csiRsrq.setText(DisplayFormat.formatInteger(snap.nrCsiRsrq));
        csiSinr.setText(DisplayFormat.formatInteger(snap.nrCsiSinr));
        // A null CQI list shows "—"; otherwise at most 16 values are joined.
        csiCqi.setText(snap.csiCqi == null ? "—" : joinValues(snap.csiCqi));

        fiveGSwitch.setText(snap.getSwitchText());
        // fiveGEnabled has three states: null is grey, true is good colour, false is warning
        // colour.
        fiveGSwitch.setTextColor(snap.nrAllowed == null ? UiFactory.TEXT_SECONDARY : snap.nrAllowed ? UiFactory.GOOD : UiFactory.WARN);
        fiveGA.setText(snap.nrMode.isEmpty() ? "终端未上报" : snap.nrMode);
        // Green only when the text starts with "5G-A".
        fiveGA.setTextColor(snap.nrMode.startsWith("5G-A") ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);
    }

    /**
     * Joins the first 16 values with commas and appends "…" when more exist, e.g. 20 values give
     * 16 numbers then "…"; an empty array gives "".
     */
    private String joinValues(int[] values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length && i < 16; i++) {
            if (i > 0) b.append(",");
            b.append(values[i]);
        }
        if (values.length > 16) b.append("…");
        return b.toString();
    }

    @Override public String getTitle() { return "overview"; }
    @Override public boolean isCollapsible() { return true; }
}
