/*
 * Shows the current cell snapshot from CellStatsManager as a card of serving-cell fields, a
 * one-line count summary and a table with one row per entry of allCells. The constructor builds
 * the fixed views once. onRefresh() reads getCurrentCell() and rewrites those views, so it is the
 * refresh entry point and has to run on the thread that owns them. The table uses two string
 * signatures: a structural one rebuilds the rows and stores each row's last three TextViews in
 * rowViews, and a measurement one only rewrites those stored views. The rebuild must come first,
 * because it clears rowViews and resets the measurement signature so that new rows get filled.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class CellInfoView extends FormPage
{
/**
 * Value TextViews returned by addValueRow in the constructor, one per labelled row of the serving
 * card; onRefresh() only changes their text and color.
 */
private final TextView modeText;
private final TextView pciText;
private final TextView arfcnText;
private final TextView bandText;
private final TextView dlFreqText;
private final TextView bandwidthText;
private final TextView tacText;
private final TextView cellIdText;
private final TextView mccMncText;
private final TextView rsrpText;
private final TextView rsrqText;
private final TextView sinrText;
private final TextView rssiText;
private final TextView levelText;
private final TextView cqiText;
private final TextView taDistanceText;
private final TextView taRawText;
private final TextView nrSsText;
private final TextView nrCsiText;
private final TextView endcText;
private final TextView summaryText;
/**
 * Holds the table's section title and card; it is emptied and refilled only when the structural
 * signature changes.
 */
private final LinearLayout cellListLayout;

// 全部小区表各列的宽度权重
private static final float[] columnWeights = {0.8f, 0.7f, 0.7f, 1.2f, 1.0f, 0.9f, 0.9f, 0.8f};
// 上次重建小区表格用的签名（成员 + 注册类视图）；签名不变就整段跳过，不动子树
private String lastSignature = null;
// 上次刷新动态格子用的签名；签名不变说明没有新数据，连循环都省掉
private String lastDetailSignature = null;
// 全部小区表各行的动态格子（RSRP/RSRQ/SINR）；复用这些 View，只换 setText
private final ArrayList rowViews = new ArrayList();

/** 一个小区的结构签名（制式/PCI/ARFCN/频段/注册） */
private static String cellKey(CellEntry c) {
// The structural key joins cellName, pci, earfcn, cellType and the serving flag with '/'.
// Measurements are left out, so changing signal values never force a rebuild. Example: a serving
// NR cell with pci 5, earfcn 504990 and cellType 41 gives "NR/5/504990/41/1".
StringBuilder sb = new StringBuilder();
sb.append(c.cellName).append('/').append(c.pci).append('/').append(c.earfcn).append('/')
.append(c.cellType).append('/').append(c.isServing ? "1" : "0");
return sb.toString();
}

/** 一个小区的 RSRP/RSRQ/SINR 签名；这几个值任意一个变了才刷新那张表 */
private static String cellDetailKey(CellEntry c) {
// Joins the three values shown in the table's last columns (rssi, ta, ci) with commas and ends
// with '|', so the keys of consecutive cells stay apart once concatenated. A null value appends
// "null", so a change between null and a number also changes the key; for example -95, -11 and
// null give "-95,-11,null|".
StringBuilder sb = new StringBuilder();
sb.append(c.rssi).append(',').append(c.ta).append(',').append(c.pMax).append('|');
return sb.toString();
}

public CellInfoView(Context context)
{
super(context);

// 服务小区
content.addView(UiFactory.createSectionTitle(context, "服务小区"));
// Each addValueRow call appends a label/value row to the card in the order written here and
// returns the value view kept in the matching final field.
LinearLayout serving = UiFactory.createCard(context);
modeText           = addValueRow(serving, "制式");
pciText            = addValueRow(serving, "PCI");
arfcnText          = addValueRow(serving, "EARFCN / ARFCN");
bandText           = addValueRow(serving, "频段");
dlFreqText         = addValueRow(serving, "下行中心频率");
bandwidthText      = addValueRow(serving, "带宽");
tacText            = addValueRow(serving, "TAC");
cellIdText         = addValueRow(serving, "CI / NCI");
mccMncText         = addValueRow(serving, "MCC / MNC");
rsrpText           = addValueRow(serving, "RSRP");
rsrqText           = addValueRow(serving, "RSRQ");
sinrText           = addValueRow(serving, "SINR");
rssiText           = addValueRow(serving, "RSSI");
levelText          = addValueRow(serving, "信号等级 level");
cqiText            = addValueRow(serving, "CQI");
taDistanceText     = addValueRow(serving, "TA 换算距离");
taRawText          = addValueRow(serving, "TA 原始值");
nrSsText           = addValueRow(serving, "NR SS (RSRP/RSRQ/SINR)");
nrCsiText          = addValueRow(serving, "NR CSI (RSRP/RSRQ/SINR)");
endcText           = addValueRow(serving, "ENDC 可用");
content.addView(serving);

// 小区摘要
summaryText = UiFactory.createText(context, "—", 11, UiFactory.TEXT_SECONDARY);
summaryText.setPadding(UiFactory.dp(2), UiFactory.dp(8), 0, UiFactory.dp(4));
content.addView(summaryText);

// 全部小区列表
cellListLayout = UiFactory.createVerticalLayout(context);
content.addView(cellListLayout);
}

@Override
public void onRefresh()
{
// With no snapshot the method returns before touching any view, so the page keeps showing the
// previous values.
CellSnapshot info = CellStatsManager.getInstance().getCurrentCell();
if (info == null)
	return;

// 服务小区
modeText.setText(info.servingCellName.isEmpty() ? "—" : info.servingCellName);
// A negative pci or a channel number of 0 or less is treated as unknown and shown as a dash.
pciText.setText(info.servingPci >= 0 ? String.valueOf(info.servingPci) : "—");
arfcnText.setText(info.servingEarfcn > 0 ? String.valueOf(info.servingEarfcn) : "—");
// The third argument is true only when cellType equals "NR".
bandText.setText(DisplayFormat.formatOperator(info.servingCgi, info.servingBand,
		"NR".equals(info.servingCellName), info.servingTechnology));
dlFreqText.setText(info.servingDistance > 0
		? DisplayFormat.formatDouble(info.servingDistance, 2) + " MHz" : "—");

// 带宽
bandwidthText.setText(info.servingBandwidth > 0
		? BandTable.formatFrequency(info.servingBandwidth) + "（" + info.bandwidthSource + "）"
		: "本机未上报");

tacText.setText(info.servingChannel >= 0 ? String.valueOf(info.servingChannel) : "—");
cellIdText.setText(DisplayFormat.formatCellId(info));
// An MCC below zero marks an unknown network, and in that case the MNC is not shown either.
mccMncText.setText(info.mcc < 0 ? "—" : info.mcc + " / " + info.mnc);

// RSRP 行：按信号强度配色；SINR 行：按 SINR 值域再单独着色一次
rsrpText.setText(DisplayFormat.formatInteger(info.lteRsrp) + (info.lteRsrp != null ? " dBm" : ""));
rsrpText.setTextColor(UiFactory.rsrpColor(info.lteRsrp));

rsrqText.setText(DisplayFormat.formatInteger(info.lteRsrq) + (info.lteRsrq != null ? " dB" : ""));
rsrqText.setTextColor(UiFactory.rsrpTint(info.lteRsrq));

// The SINR row shows the text from getSinrCachedText(); when sinrEstimated is set it uses the
// secondary text color instead of the sinrColor scale.
sinrText.setText(info.getSinrCachedText());
sinrText.setTextColor(!info.sinrValid ? UiFactory.TEXT_SECONDARY : UiFactory.sinrColor(info.lteSinr));

rssiText.setText(DisplayFormat.formatInteger(info.lteRssi) + (info.lteRssi != null ? " dBm" : ""));
rssiText.setTextColor(UiFactory.rsrqTint(info.lteRssi));

levelText.setText(DisplayFormat.formatInteger(info.signalLevel));
cqiText.setText(DisplayFormat.formatInteger(info.lteCqi));
taRawText.setText(info.lteTimingAdvance == null ? "无效 / 本机未上报"
		: info.lteTimingAdvance + "（1 单位 ≈ 78.12 m）");
// Both TA rows use about 78.12 m per unit: taRaw 3 gives Math.round(234.36) = 234 m, and a null
// taRaw leaves both rows without a number.
taDistanceText.setText(info.lteTimingAdvance == null ? "—"
		: Math.round(info.lteTimingAdvance * 78.12) + " m（粗略）");
// The SS row needs ssRsrp to be present. The CSI row shows a dash only when both csiRsrp and
// csiSinr are null, and otherwise shows all three formatted values.
nrSsText.setText(info.nrSsRsrp == null ? "—"
		: info.nrSsRsrp + " / " + DisplayFormat.formatInteger(info.nrSsRsrq)
				+ " / " + DisplayFormat.formatInteger(info.nrSsSinr));
nrCsiText.setText(info.nrCsiRsrp == null && info.nrCsiSinr == null ? "—"
		: DisplayFormat.formatInteger(info.nrCsiRsrp) + " / "
				+ DisplayFormat.formatInteger(info.nrCsiRsrq) + " / "
				+ DisplayFormat.formatInteger(info.nrCsiSinr));
endcText.setText(DisplayFormat.yesNo(info.nsa));

// 同频 / 异频邻区计数
boolean hasNeighbor = info.servingValid || CellStatsManager.getInstance().ready;
// hasNeighbor is true when the snapshot has a serving cell or the manager is ready. Neighbors are
// split by comparing their earfcn with the serving channelNumber, and every mismatch, including an
// unknown earfcn of 0 or less, counts as a different-frequency neighbor.
int sameCount = 0, diffCount = 0;
for (CellEntry c : (List<CellEntry>) info.unregisteredCells)
{
if (c.earfcn == info.servingEarfcn)
	sameCount++;
else
	diffCount++;
}

// 摘要每次都刷新；小区表只在结构签名变化时重建
if (hasNeighbor)
{
// Neighbor counts are printed only when hasNeighbor holds; otherwise only the size of allCells is
// shown.
summaryText.setText("全部小区 " + info.cells.size() + " 个　同频邻区 "
		+ sameCount + "　异频邻区 " + diffCount);
}
else
{
summaryText.setText("全部小区 " + info.cells.size() + " 个");
}
// The signature starts with the hasNeighbor flag, so a flip of that flag alone rebuilds the table
// under the other title even when the cells are unchanged. Because lastSignature starts as null,
// the first call always builds the table.
StringBuilder cellSigBuilder = new StringBuilder(hasNeighbor ? "1" : "0");
for (CellEntry c : (List<CellEntry>) info.cells)
{
cellSigBuilder.append('|').append(cellKey(c));
}
String cellSignature = cellSigBuilder.toString();
if (!cellSignature.equals(lastSignature))
{
lastSignature = cellSignature;
// Old row views are dropped together with the layout's children, so rowViews only ever holds the
// views of the table now shown, in allCells order.
rowViews.clear();
lastDetailSignature = null;   // 表重建了，强制下面刷新一次测量值
cellListLayout.removeAllViews();
cellListLayout.addView(UiFactory.createSectionTitle(context,
hasNeighbor ? "全部小区（服务 + 邻区）" : "全部小区"));

// 表格
LinearLayout cellCard = UiFactory.createCard(context);
cellCard.setPadding(0, 0, 0, 0);

// 表头
cellCard.addView(UiFactory.createSegmentRow(context,
new String[]{"类型", "注册", "PCI", "ARFCN", "频段", "RSRP", "RSRQ", "SINR"},
columnWeights));

cellCard.addView(UiFactory.createDivider(context, UiFactory.BORDER_COLOR));

    // 按制式分别给 ARFCN 编号，用作行背景色的索引
    TreeSet lteArfcnSet = new TreeSet();
    // Any cellName other than "NR" goes into the LTE set, and an earfcn of 0 or less is skipped,
    // so it never gets a color index.
    TreeSet nrArfcnSet = new TreeSet();
    for (CellEntry c : (List<CellEntry>) info.cells)
    {
        if (c.earfcn <= 0)
            continue;
        if ("NR".equals(c.cellName))
            nrArfcnSet.add(c.earfcn);
        else
            lteArfcnSet.add(c.earfcn);
    }
    // 为每个制式的 ARFCN 分配独立索引
    HashMap arfcnColorIndex = new HashMap();
    // Each ARFCN's index is its rank in ascending order within its set, and numbering restarts at
    // 0 for NR. Example: LTE {100, 1850} and NR {504990} map 100→0, 1850→1 and 504990→0, so the
    // two technologies share colors. A value present in both sets keeps the NR index because it is
    // written last.
    int idx = 0;
    for (Object o : lteArfcnSet)
    {
        arfcnColorIndex.put(o, Integer.valueOf(idx++));
    }
    idx = 0;
    for (Object o : nrArfcnSet)
    {
        arfcnColorIndex.put(o, Integer.valueOf(idx++));
    }

    // 数据行
	for (CellEntry c : (List<CellEntry>) info.cells)
{
String pciStr    = c.pci >= 0 ? String.valueOf(c.pci) : "—";
String arfcnStr  = c.earfcn > 0 ? String.valueOf(c.earfcn) : "—";

// 频段栏：NR 带 n 前缀，其余带 B 前缀
String bandStr;
// cellType is shown as the band number: 41 on an NR cell gives "n41", 3 on any other cell gives
// "B3", and 0 or less gives a dash.
if (c.cellType > 0)
{
	if (c.cellName.equals("NR"))
		bandStr = "n" + c.cellType;
	else
		bandStr = "B" + c.cellType;
}
else
	bandStr = "—";
// The RSRP, RSRQ and SINR columns take rssi, ta and ci respectively. The refresh loop below
// repeats this mapping and these colors, so both places must change together.
String rssiStr = c.rssi == null ? "—" : String.valueOf(c.rssi);
String taStr   = c.ta == null ? "—" : String.valueOf(c.ta);
// 无效测量显示 —
String sinrStr = CellSnapshot.isValidMeasure(c.pMax) ? String.valueOf(c.pMax) : "—";

// Colors follow the same column order as the texts. Only the register column varies, using
// accentColor for the serving cell, and the last three columns follow their value scales.
int primarySignalColor   = UiFactory.TEXT_PRIMARY;
int secondarSignalColor = c.isServing ? UiFactory.ACCENT : UiFactory.TEXT_SECONDARY;
int primaryColor   = UiFactory.TEXT_PRIMARY;
int primaryColor2 = UiFactory.TEXT_PRIMARY;
int primaryColor3 = UiFactory.TEXT_PRIMARY;
int rssiLevelColor  = UiFactory.rsrpColor(c.rssi);
int taLevelColor    = UiFactory.rsrpTint(c.ta);
int sinrLevelColor  = UiFactory.sinrColor(CellSnapshot.isValidMeasure(c.pMax) ? c.pMax : null);

// 八格一次建好，后三格留着，数值变动只 setText
TextView[] cells = new TextView[8];
// The empty cells array is handed to createCellRowWithViews and read after it returns; indexes 5
// to 7 are the measurement columns kept for later updates.
View dataRow = UiFactory.createCellRowWithViews(context, new String[]{
		c.cellName, c.isServing ? "是" : "否", pciStr, arfcnStr, bandStr,
		rssiStr, taStr, sinrStr},
	columnWeights, new int[]{
		primarySignalColor, secondarSignalColor, primaryColor, primaryColor2, primaryColor3,
		rssiLevelColor, taLevelColor, sinrLevelColor},
	c.isServing, cells);

// Serving rows get no background color here. Other rows get colorForIndex of their ARFCN rank, or
// of -1 when the ARFCN had no index because it was 0 or less.
if (!c.isServing)
{
    // 非服务小区：按 ARFCN 染色
    Integer colorIdx = (Integer) arfcnColorIndex.get(Integer.valueOf(c.earfcn));
    int rowColor = UiFactory.colorForIndex(colorIdx == null ? -1 : colorIdx.intValue());
    dataRow.setBackgroundColor(rowColor);
}
// Rows are stored in the order they are added, which lets the refresh below pair row r with
// allCells.get(r).
rowViews.add(new TextView[]{cells[5], cells[6], cells[7]});
cellCard.addView(dataRow);
}

cellListLayout.addView(cellCard);
}

// 把每小区的 RSRP/RSRQ/SINR 写进已建好的格子；没有新数据则连循环都跳过
StringBuilder detailSigBuilder = new StringBuilder();
// Built on every call; when the measurements are unchanged the string equals lastDetailSignature
// and no view is touched.
for (CellEntry c : (List<CellEntry>) info.cells)
{
detailSigBuilder.append(cellDetailKey(c));
}
String detailSignature = detailSigBuilder.toString();
if (!detailSignature.equals(lastDetailSignature))
{
lastDetailSignature = detailSignature;
// Taking the smaller size keeps index r valid in both allCells and rowViews.
int rowCount = Math.min(info.cells.size(), rowViews.size());
for (int r = 0; r < rowCount; r++)
{
CellEntry c = (CellEntry) info.cells.get(r);
TextView[] cells = (TextView[]) rowViews.get(r);
cells[0].setText(c.rssi == null ? "—" : String.valueOf(c.rssi));
cells[0].setTextColor(UiFactory.rsrpColor(c.rssi));
cells[1].setText(c.ta == null ? "—" : String.valueOf(c.ta));
cells[1].setTextColor(UiFactory.rsrpTint(c.ta));
// 无效测量显示 —
cells[2].setText(CellSnapshot.isValidMeasure(c.pMax) ? String.valueOf(c.pMax) : "—");
cells[2].setTextColor(UiFactory.sinrColor(CellSnapshot.isValidMeasure(c.pMax) ? c.pMax : null));
}
}
}

@Override
public String getTitle()
{
return "cells";
}

@Override
public boolean isCollapsible()
{
return true;
}
}
