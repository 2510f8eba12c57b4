/*
 * Builds and drives a comparison page with per-card mode share tables, a cell-occupancy table and
 * a dual-card trend chart, fed either by live collection or by a loaded history file. The
 * constructor lays out every view once. onRefresh() is the single re-render pass: it styles the shared
 * toggles, then fills the tables and chart from whichever source is active. Loading goes through
 * loadFile, which marks the page busy and starts a LoadTrackTask; onReplayLoaded then fills the
 * readonly* fields and re-renders, and reset() clears them to return to live. String keys
 * (summaryKey, cellKey, readonlyKey) remember the last table layout and chart input, so views are
 * rebuilt or re-fed only when these change.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 对比与回放页：双卡走势图、制式占用表、小区占用表，以及加载历史文件回放。
 * 实时模式下各表与图跟随当前采集；加载文件后整页切到那份文件的数据。
 */
public class ComparePage extends FormPage {

    /** 时间窗口选项（毫秒）：1 / 5 / 10 分钟。 */
    static final long[] WINDOW_DURATIONS_MS = new long[] {
            60L * 1000L,
            5L * 60L * 1000L,
            10L * 60L * 1000L
    };
    /**
     * Labels are matched to WINDOW_DURATIONS_MS by index. Both arrays must keep the same length
     * and order, because rangeLabel and the window pills rely on that pairing.
     */
    private static final String[] WINDOW_LABELS = new String[] {"1 分钟", "5 分钟", "10 分钟"};
    /** SharedPreferences key：上次选中的窗口宽度。 */
    private static final String KEY_WINDOW = "cmp.win";
    /**
     * Both toggle flags are stored as ints. Any nonzero value read back in the constructor turns
     * the mode on.
     */
    private static final String KEY_SAME_WINDOW = "cmp.samewin";
    private static final String KEY_SAME_FRAME = "cmp.sameframe";

    /**
     * Holds the header text for every column the mode table can show. The COL_* constants below
     * index this array and SUMMARY_COLUMN_WIDTHS in the same order, so inserting a column means
     * shifting all of them.
     */
    private static final String[] SUMMARY_COLUMN_NAMES = new String[] {
            "卡槽",
            "4G占比", "4G小区数", "4G平均覆盖", "4G平均SINR",
            "5G占比", "5G小区数", "5G平均RSRP", "5G平均SINR"
    };
    /**
     * Column ids are positions in the full column set, not in the visible table.
     * summaryVisibleColumns maps visible positions back to these ids.
     */
    private static final int COL_SLOT = 0;
    private static final int COL_4G_SHARE = 1;
    private static final int COL_4G_CELLS = 2;
    private static final int COL_4G_COVER = 3;
    private static final int COL_4G_SINR = 4;
    private static final int COL_5G_SHARE = 5;
    private static final int COL_5G_CELLS = 6;
    private static final int COL_5G_RSRP = 7;
    private static final int COL_5G_SINR = 8;
    /**
     * Widths are in dp per column. With every column visible the table is 14 + 492 = 506 dp wide.
     * With RSRP and SINR both off, only ids 0, 1, 2, 5 and 6 remain and it shrinks to 14 + 258 =
     * 272 dp.
     */
    private static final float SUMMARY_COLUMN_WIDTHS[] = new float[] {
            54, 52, 50, 56, 58, 52, 50, 62, 58
    };
    /**
     * The cell table always has five columns, matched by position to cases 0 to 4 in cellCellText
     * and cellCellColor.
     */
    private static final String[] CELL_HEADERS = new String[] {
            "制式", "频点", "运营商", "小区数", "占用不足5s次数"
    };
    /**
     * These widths are fixed, so the cell table container is always 14 + 332 = 346 dp wide.
     */
    private static final float CELL_COLUMN_WIDTHS[] = {
            44, 62, 78, 52, 96
    };
    private static final float PADDING_DP = 7;
    /**
     * Header views of the current mode table, replaced on every rebuildModeTable.
     */
    private TextView summaryHeaders[];
    /**
     * Mode table data cells, indexed [row][visible position]. It is null until the first rebuild,
     * and refreshSummaryTable returns early while it is null.
     */
    private TextView summaryCells[][];
    /**
     * Cell table data views, indexed [row][column]. refreshCellTable rebuilds them when the row
     * count or source key changes.
     */
    private TextView cellCells[][];
    /**
     * Usage tracker built from the loaded file. activeSignalStats uses it only while readonlyFile
     * is also set.
     */
    private CellularUsageTracker readonlyAgg;
    /**
     * True when some loaded item has hasSecondaryCarrier or isNrNetwork but lacks hasOperatorName.
     * It only adds an extra footnote under the cell table in replay.
     */
    private boolean mixedCarriers;
    /**
     * Non-null exactly while in replay mode; nearly every refresh path branches on this field.
     */
    RecordGroup readonlyFile;
    /**
     * Whether the loaded file can feed RSRP / SINR curves. This is derived from the items in
     * onReplayLoaded, not from the live switches.
     */
    private boolean readonlyRsrp;
    private boolean readonlySinr;
    /**
     * Overall file time range in milliseconds. The start is 0 when no item had a positive start.
     */
    private long readonlyStart;
    private long readonlyEnd;
    /**
     * True between loadFile and onReplayLoaded. While it is set, the load button is disabled and
     * dimmed.
     */
    private boolean readonlyBusy;
    /**
     * Selected window width in ms. After the constructor it is always one of WINDOW_DURATIONS_MS,
     * and it is also the fallback width in full-file replay when the file has no span.
     */
    long windowMs;
    /**
     * The layout flags are passed straight to chart.setData. They are also part of the replay
     * chart key, so flipping one re-feeds the chart.
     */
    boolean sameWindow;
    boolean sameFrame;
    private final TextView sameWindowBtn, sameFrameBtn;
    private final TextView btnRsrp, btnSinr, readonlyBtn;
    private final TextView readonlyFullBtn;
    private final TextView readonlyAllBtn;
    private final TextView replayNote;
    private final LinearLayout legendRow;
    private final View swatch4g;
    private final TextView label4g;
    private final View swatch5g;
    private final TextView label5g;
    private final TextView legendNote;
    private final TextView nowBtn;
    private final TextView sHeader;
    private final TextView cHeader;
    private final TextView sNow;
    private final LinearLayout summaryTable;
    private final TextView summaryData;
    private final TextView summaryNote;
    private final TextView cNote;
    private final LinearLayout cellTable;
    private final TextView cData;
    /**
     * The chart is read back for its current time, window start and follow state. These build the
     * status lines and position the range bar.
     */
    final ChartCompare chart;
    private final LinearLayout rangeBar;
    private final TextView rangeLeft, rangeRight;
    private final SeekBar rangeSeek;
    private final TextView rangeTip;
    final TextView chartStatus;
    /**
     * One pill per window option, index-aligned with WINDOW_DURATIONS_MS.
     */
    private final TextView windowButtons[] = new TextView[WINDOW_DURATIONS_MS.length];

    /** 时间显示格式 "HH:mm:ss"。 */
    private final SimpleDateFormat clockFmt = new SimpleDateFormat("HH:mm:ss", Locale.US);

    // 变化即重建：模式表列集合或行数改变时需要重新构造表格。
    private String summaryKey = "";
    // 小区表行数变动（或切换数据源）才重建。
    private String cellKey = "";
    // 实时每卡一份 CardSeries，对齐卡槽列表顺序。
    private CardSeries liveSeries[] = new CardSeries[0];
    // 回放每条记录一份 CardSeries，对齐文件记录顺序。
    private CardSeries readonlySeries[] = new CardSeries[0];
    /**
     * ScanStats per file item, in file order, built by SignalStats.buildReplayStats. Its size sets the
     * replay row count, with a minimum of one.
     */
    private List readonlyReports = new ArrayList();
    /** 是否全程查看：加载文件/重置时为 true，拖动时间条后清掉。 */
    boolean readonlyAll = true;
    /**
     * Error text from the last failed load. emptyHint shows it, and refreshReplayControls colours
     * the note with labelColor while it is non-empty. It is cleared when a new load starts.
     */
    private String fileMessage = "";
    /**
     * Copied from file.source. It is shown only with showExtras, in the replay status line.
     */
    private String readonlyWarn = "";
    /**
     * The loaded file title. It is part of both the cell-table key and the chart key, so loading a
     * differently titled file forces both to refresh.
     */
    private String readonlyHead = "";
    /**
     * Last input key given to the chart in replay. It is cleared on load and on reset, so the
     * first replay refresh always calls setData.
     */
    private String readonlyKey = "";
    /**
     * Handler bound to the main looper, the thread on which this page's views may be touched.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ComparePage(Context context) {
        super(context);

        // The window is persisted as an int. A stored value that is not one of the three options,
        // such as 120000, falls back to the first option of 60000 ms.
        long saved = Prefs.getInt(context, KEY_WINDOW, (int) WINDOW_DURATIONS_MS[0]);
        boolean hit = false;
        for (long w : WINDOW_DURATIONS_MS) if (w == saved) { hit = true; break; }
        windowMs = hit ? saved : WINDOW_DURATIONS_MS[0];

        // Flags are stored as 0/1 ints; any nonzero value counts as on.
        sameWindow = Prefs.getInt(context, KEY_SAME_WINDOW, 0) != 0;
        sameFrame = Prefs.getInt(context, KEY_SAME_FRAME, 0) != 0;

        // Cards are added top to bottom in on-screen order: replay card, parameter card, mode
        // table, cell table, then chart card.
        content.addView(UiFactory.createSectionTitle(context, "数据回放（历史文件的曲线与占比）"));
        ViewGroup readonlyCard = UiFactory.createCard(context);

        readonlyBtn = UiFactory.createButton(context, "加载数据文件", 0);
        readonlyBtn.setOnClickListener(new ScreenRefreshClickListener(this));
        readonlyCard.addView(readonlyBtn, new LinearLayout.LayoutParams(
                -1, -2));

        // Shown only while a file is loaded; refreshReplayControls toggles its visibility.
        readonlyFullBtn = UiFactory.createButton(context, "退出回放，回到实时", 1);
        readonlyFullBtn.setOnClickListener(new ButtonClickListener(this));
        LinearLayout.LayoutParams readonlyFullParams = new LinearLayout.LayoutParams(
                -1, -2);
        readonlyFullParams.topMargin = UiFactory.dp(8);
        readonlyCard.addView(readonlyFullBtn, readonlyFullParams);

        // The note's text and colour come from refreshReplayControls: emptyHint in live mode,
        // readonlyStatusText in replay.
        replayNote = UiFactory.createText(context, "", 10.5f, UiFactory.TEXT_SECONDARY);
        replayNote.setPadding(0, UiFactory.dp(8), 0, 0);
        replayNote.setLineSpacing(UiFactory.dp(1), 1f);
        readonlyCard.addView(replayNote);

        content.addView(readonlyCard);

        content.addView(UiFactory.createSectionTitle(context, "比对参数"));
        ViewGroup paramCard = UiFactory.createCard(context);

        // 参数行：左中文名 + 右胶囊。
        ViewGroup paramRow = UiFactory.createRow(context);
        TextView paramHead = UiFactory.createText(context, "参数", 11, UiFactory.TEXT_SECONDARY);
        paramRow.addView(paramHead);
        TextView paramGap = UiFactory.createText(context, "", 11, UiFactory.TEXT_SECONDARY);
        paramGap.setWidth(UiFactory.dp(6));
        paramRow.addView(paramGap);

        ViewGroup paramToggles = UiFactory.createFlow(context);
        // The pills start in the state of the global DiagPointSwitch flags. onRefresh() re-styles them
        // on each pass, so they follow changes made anywhere.
        btnRsrp = UiFactory.createTextPill(context, "RSRP 曲线", DiagPointSwitch.rsrpEnabled, 11.5f);
        btnSinr = UiFactory.createTextPill(context, "SINR 曲线", DiagPointSwitch.sinrEnabled, 11.5f);
        btnRsrp.setOnClickListener(new ActionClickListener8(this));
        btnSinr.setOnClickListener(new RefreshClickListener3(this));
        paramToggles.addView(btnRsrp, UiFactory.createMarginParams());
        paramToggles.addView(btnSinr, UiFactory.createMarginParams());
        sameWindowBtn = UiFactory.createTextPill(context, "同窗显示", sameWindow, 11.5f);
        sameWindowBtn.setOnClickListener(new SameWindowToggleListener(this, context));
        paramToggles.addView(sameWindowBtn, UiFactory.createMarginParams());
        sameFrameBtn = UiFactory.createTextPill(context, "45G同框", sameFrame, 11.5f);
        sameFrameBtn.setOnClickListener(new SameFrameToggleListener(this, context));
        paramToggles.addView(sameFrameBtn, UiFactory.createMarginParams());
        LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(0, -2,
                1f);
        paramRow.addView(paramToggles, flowParams);
        paramCard.addView(paramRow);

        // 时间窗一行：标注 + 1/5/10 分钟胶囊。
        LinearLayout windowRow = UiFactory.createRow(context);
        windowRow.setPadding(0, UiFactory.dp(7), 0, 0);
        windowRow.addView(UiFactory.createText(context, "测量时间", 11, UiFactory.TEXT_SECONDARY));
        TextView windowGap = UiFactory.createText(context, "", 11, UiFactory.TEXT_SECONDARY);
        windowGap.setWidth(UiFactory.dp(6));
        windowRow.addView(windowGap);

        ViewGroup windowGroup = UiFactory.createFlow(context);
        for (int i = 0; i < WINDOW_DURATIONS_MS.length; i++) {
            // A pill starts selected only when its duration equals the restored windowMs.
            windowButtons[i] = UiFactory.createTextPill(context, WINDOW_LABELS[i], WINDOW_DURATIONS_MS[i] == windowMs, 11.5f);
            windowButtons[i].setOnClickListener(new WindowOptionClickListener(this, i, context));
            windowGroup.addView(windowButtons[i], UiFactory.createMarginParams());
        }
        // 回放下的"全程"：把整份文件一窗口看完（默认即全程）。
        readonlyAllBtn = UiFactory.createTextPill(context, "全程", false, 11.5f);
        readonlyAllBtn.setOnClickListener(new ActivateClickListener(this));
        windowGroup.addView(readonlyAllBtn, UiFactory.createMarginParams());
        // onRefresh() shows this pill only while a file is loaded, and lights it while readonlyAll
        // holds.
        readonlyAllBtn.setVisibility(View.GONE);
        windowRow.addView(windowGroup, new LinearLayout.LayoutParams(0, -2, 1f));
        paramCard.addView(windowRow);

        // 图例行：4G / 5G 色块 + 说明。
        legendRow = UiFactory.createRow(context);
        legendRow.setPadding(0, UiFactory.dp(8), 0, 0);
        swatch4g = NetworkUtils.makeSwatch(context, false);
        legendRow.addView(swatch4g);
        label4g = UiFactory.createText(context, "4G", 10.5f, UiFactory.TEXT_SECONDARY);
        label4g.setPadding(UiFactory.dp(3), 0, UiFactory.dp(10), 0);
        legendRow.addView(label4g);
        swatch5g = NetworkUtils.makeSwatch(context, true);
        legendRow.addView(swatch5g);
        label5g = UiFactory.createText(context, "5G", 10.5f, UiFactory.TEXT_SECONDARY);
        label5g.setPadding(UiFactory.dp(3), 0, UiFactory.dp(10), 0);
        legendRow.addView(label5g);
        legendNote = UiFactory.createText(context, "", 10.5f, UiFactory.TEXT_SECONDARY);
        legendNote.setLineSpacing(UiFactory.dp(1), 1f);
        legendRow.addView(legendNote, new LinearLayout.LayoutParams(
                0, -2, 1f));
        paramCard.addView(legendRow);

        // "回到最新" 单独一行。
        nowBtn = UiFactory.createLabel(context, "回到最新", false);
        nowBtn.setOnClickListener(new ApplyClickListener(this));
        LinearLayout nowRow = UiFactory.createRow(context);
        nowRow.setPadding(0, UiFactory.dp(6), 0, 0);
        nowRow.addView(nowBtn, UiFactory.createMarginParams());
        paramCard.addView(nowRow);
        content.addView(paramCard);

        ViewGroup modeHeadCard = UiFactory.createSectionTitle(context, "制式占用与平均（本次运行以来）");
        // The section title's first child is kept so refreshReplayControls can rename the heading
        // between live and replay.
        sHeader = (TextView) modeHeadCard.getChildAt(0);
        content.addView(modeHeadCard);
        ViewGroup modeCard = UiFactory.createCard(context);
        sNow = UiFactory.createText(context, "", 11, UiFactory.TEXT_SECONDARY);
        sNow.setPadding(0, 0, 0, UiFactory.dp(6));
        modeCard.addView(sNow);
        summaryTable = UiFactory.createVerticalLayout(context);
        HorizontalScrollView summaryScroll = UiFactory.createHScroll(context);
        summaryScroll.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // The initial width uses the columns visible at construction, and rebuildModeTable resizes
        // it through setRowWidth whenever the visible set changes. Attaching it with layout params
        // here is what gives setRowWidth non-null params later.
        summaryScroll.addView(summaryTable, new FrameLayout.LayoutParams(
                UiFactory.dp(totalWidth(summaryVisibleColumns(), SUMMARY_COLUMN_WIDTHS)), -2));
        modeCard.addView(summaryScroll);
        summaryData = UiFactory.createText(context, "", 10, UiFactory.TEXT_SECONDARY);
        summaryData.setPadding(0, UiFactory.dp(6), 0, 0);
        summaryData.setLineSpacing(UiFactory.dp(1), 1f);
        modeCard.addView(summaryData);
        // 告警 / 无数据原因：有内容时才显示。
        summaryNote = UiFactory.createText(context, "", 10.5f, UiFactory.WARN);
        summaryNote.setPadding(0, UiFactory.dp(5), 0, 0);
        summaryNote.setVisibility(View.GONE);
        modeCard.addView(summaryNote);
        content.addView(modeCard);

        // —— 小区占用统计（制式 × 频点 × 运营商） ——
        // 行数随统计结果变，在 rebuildCellTable 内建。
        ViewGroup cellHeadCard = UiFactory.createSectionTitle(context, "小区占用统计（制式 · 频点 · 运营商）");
        cHeader = (TextView) cellHeadCard.getChildAt(0);
        content.addView(cellHeadCard);
        ViewGroup cellCard = UiFactory.createCard(context);
        cNote = UiFactory.createText(context, "", 11, UiFactory.TEXT_SECONDARY);
        cNote.setPadding(0, 0, 0, UiFactory.dp(6));
        cellCard.addView(cNote);
        cellTable = UiFactory.createVerticalLayout(context);
        HorizontalScrollView cellScroll = UiFactory.createHScroll(context);
        cellScroll.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Passing null to totalWidth sums all five fixed widths, giving 346 dp.
        cellScroll.addView(cellTable, new FrameLayout.LayoutParams(
                UiFactory.dp(totalWidth(null, CELL_COLUMN_WIDTHS)), -2));
        cellCard.addView(cellScroll);
        cData = UiFactory.createText(context, "", 10, UiFactory.TEXT_SECONDARY);
        cData.setPadding(0, UiFactory.dp(6), 0, 0);
        cData.setLineSpacing(UiFactory.dp(1), 1f);
        cellCard.addView(cData);
        content.addView(cellCard);

        content.addView(UiFactory.createSectionTitle(context, "双卡走势（拖动回看历史；点图放大）"));
        ViewGroup sparklineCard = UiFactory.createCard(context);
        chart = new ChartCompare(context);
        chart.setOnClickListener(new ZoomClickListener2(this, context));
        sparklineCard.addView(chart, new LinearLayout.LayoutParams(
                -1, -2));

        // 时间范围条：左右起止时刻 + SeekBar 拖放位置，仅回放时显示。
        rangeBar = UiFactory.createVerticalLayout(context);
        rangeBar.setPadding(0, UiFactory.dp(6), 0, 0);
        ViewGroup rangeRow = UiFactory.createRow(context);
        rangeLeft = UiFactory.createText(context, "", 9.5f, UiFactory.TEXT_SECONDARY);
        rangeLeft.setTypeface(Typeface.MONOSPACE);
        rangeRow.addView(rangeLeft);
        rangeSeek = new SeekBar(context);
        // A range of 0 to 1000 makes the seek position a per-mille fraction. That is the same
        // scale TimeRange.ratioPermille returns in updateRangeBar.
        rangeSeek.setMax(1000);
        rangeRow.addView(rangeSeek, new LinearLayout.LayoutParams(0, -2, 1f));
        rangeRight = UiFactory.createText(context, "", 9.5f, UiFactory.TEXT_SECONDARY);
        rangeRight.setTypeface(Typeface.MONOSPACE);
        rangeRow.addView(rangeRight);
        rangeBar.addView(rangeRow);
        rangeTip = UiFactory.createText(context, "", 10, UiFactory.TEXT_SECONDARY);
        rangeTip.setLineSpacing(UiFactory.dp(1), 1f);
        rangeBar.addView(rangeTip);
        rangeBar.setVisibility(View.GONE);
        sparklineCard.addView(rangeBar);

        // The seek listener and chart listener are registered after all range views exist, since
        // updateRangeBar and onWindowSelected touch them.
        rangeSeek.setOnSeekBarChangeListener(new SeekBarListener(this));

        chart.setListener(new KaReadyListener(this));

        chartStatus = UiFactory.createText(context, "", 10.5f, UiFactory.TEXT_SECONDARY);
        chartStatus.setPadding(0, UiFactory.dp(7), 0, 0);
        chartStatus.setLineSpacing(UiFactory.dp(1), 1f);
        sparklineCard.addView(chartStatus);
        content.addView(sparklineCard);

    }

    /**
     * 生成实时"告警 / 无数据原因"摘要。返回 "" 或多行文本。
     */
    private String liveWarningText(List merged, List live) {
        // Stats with no duration are skipped entirely, so a card that never collected gets no
        // warning lines at all.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < merged.size(); i++) {
            ScanStats stat = (ScanStats) merged.get(i);
            if (stat.totalMs > 0L) {
                String prefix = slotDisplayName(i, stat, slotOf(live, i)) + "：";
                if (DiagPointSwitch.sinrEnabled) {
                    if (stat.lteMs > 0L) {
                        // sinrNote may produce nothing. The line is then just the prefix ending in
                        // the full-width colon, and appendLine drops it.
                        appendLine(b, prefix + SignalStats.describeSinr(stat, 1));
                    }
                    if (stat.nrMs > 0L) {
                        appendLine(b, prefix + SignalStats.describeSinr(stat, 2));
                    }
                    // This fires only when neither leg has a usable SINR sample but invalid ones
                    // were counted.
                    if (stat.lteSinrCount == 0 && stat.nrSinrCount == 0 && (stat.lteSinrInvalidCount + stat.nrSinrInvalidCount) > 0) {
                        appendLine(b, prefix + "整条 SINR 通道本机恒报 0/-1（摆设字段），本表给不出均值 → 改看 RSRP");
                    }
                }
                // The missing SS-RSRP note needs three things: time on the second leg, no NR RSRP
                // samples, and at least one round counted as missing.
                if (DiagPointSwitch.rsrpEnabled && stat.nrRsrpCount == 0 && stat.nrMs > 0L
                        && stat.nsaRsrpMissingCount > 0) {
                    appendLine(b, prefix + "5G 的 SS-RSRP 本机未上报（" + stat.nsaRsrpMissingCount
                            + " 轮），故 5G 平均覆盖为空（不用 LTE 锚点值顶）");
                }
                if (DiagPointSwitch.rsrpEnabled && stat.lteRsrpCount == 0 && stat.lteMs > 0L) {
                    appendLine(b, prefix + "4G 侧 RSRP 本机未上报，故 4G 平均覆盖为空");
                }
                // With no second-leg time, the explanation depends on the card's nrEnabled flag. A
                // null flag or a missing snapshot yields no line.
                if (stat.nrMs <= 0L) {
                    CellSnapshot snap = slotOf(live, i);
                    if (snap != null && snap.nrAllowed != null) {
                        appendLine(b, prefix + (snap.nrAllowed.booleanValue()
                                ? "5G 开关＝开（允许驻留），5G 占比为 0 是这段期间未驻留 NR（无 5G 覆盖或未满足重选条件）"
                                : "5G 开关＝关（本机仅 4G/3G/2G），5G 占比为 0 是设置使然，不是覆盖问题"));
                    }
                }
            }
        }
        return b.toString();
    }

    /** 当前可见列（SUMMARY_COLUMN_NAMES 的下标）：平均值列随 RSRP / SINR 开关显示。 */
    private int[] summaryVisibleColumns() {
        // Columns are appended in id order, so visible order matches SUMMARY_COLUMN_NAMES. With
        // RSRP on and SINR off the result is {0,1,2,3,5,6,7}.
        List cols = new ArrayList();
        cols.add(Integer.valueOf(COL_SLOT));
        cols.add(Integer.valueOf(COL_4G_SHARE));
        cols.add(Integer.valueOf(COL_4G_CELLS));
        if (DiagPointSwitch.rsrpEnabled) cols.add(Integer.valueOf(COL_4G_COVER));
        if (DiagPointSwitch.sinrEnabled) cols.add(Integer.valueOf(COL_4G_SINR));
        cols.add(Integer.valueOf(COL_5G_SHARE));
        cols.add(Integer.valueOf(COL_5G_CELLS));
        if (DiagPointSwitch.rsrpEnabled) cols.add(Integer.valueOf(COL_5G_RSRP));
        if (DiagPointSwitch.sinrEnabled) cols.add(Integer.valueOf(COL_5G_SINR));
        int[] out = new int[cols.size()];
        for (int i = 0; i < out.length; i++) out[i] = ((Integer) cols.get(i)).intValue();
        return out;
    }

    /**
     * 返回采集状态行文本：从未统计 → 提示「—」含义；
     * 否则 "起点 HH:mm:ss 已统计 …"，前缀按是否在统计切换。
     */
    private String collectionNote(CellStatsManager mgr) {
        // The tracker counts as started once SignalStats.getStartMs() is positive. With neither
        // that nor recording there is nothing to time, so only the meaning of the dash is
        // returned.
        boolean running = mgr.recording;
        boolean hasTracker = SignalStats.getStartMs() > 0L;
        if (!running && !hasTracker) {
            return "表中「—」＝没统计（不是 0）";
        }
        // Elapsed time comes from maxCellDuration via SignalStats.formatDuration, and the start
        // clock uses clockFmt.
        String base = "起点 " + clockFmt.format(new Date(SignalStats.getStartMs()))
                + "　已统计 " + SignalStats.formatDuration(SignalStats.maxCellDuration());
        if (running && SignalStats.isCollecting()) return "统计中 · " + base;
        if (running) return "统计中 · " + base;
        return "已停止统计（本表定格，不再增长）· " + base;
    }

    /** 返回当前窗口标签，默认 "1 分钟"。 */
    private String rangeLabel() {
        // This is a linear lookup by exact duration. The fallback label only applies if windowMs
        // were outside the options, which the constructor prevents.
        for (int i = 0; i < WINDOW_DURATIONS_MS.length; i++) {
            if (WINDOW_DURATIONS_MS[i] == windowMs) return WINDOW_LABELS[i];
        }
        return "1 分钟";
    }

    /** 宿主是 MainActivity 时返回它，否则 null。 */
    final MainActivity getMainActivity() {
        return (context instanceof MainActivity) ? (MainActivity) context : null;
    }

    /** 当前展示用的统计器：回放用加载产物，实时用服务里的统计器。 */
    private CellularUsageTracker activeSignalStats() {
        // Replay needs both the file and its tracker. Otherwise the live tracker comes from the
        // CellStatsManager singleton, and null comes back when that singleton is absent.
        if (readonlyFile != null && readonlyAgg != null) return readonlyAgg;
        CellStatsManager mgr = CellStatsManager.getInstance();
        return mgr == null ? null : mgr.getSampleBuffer();
    }

    /** 表格总宽（dp）：所选列宽之和加内边距；cols 为 null 时取全部列。 */
    private static float totalWidth(int[] cols, float[] widths) {
        // The 14 dp base equals the 7 dp left plus 7 dp right padding that buildTableRow gives
        // each row, so the container is exactly as wide as a row.
        float total = 14;
        if (cols == null) {
            for (float w : widths) total += w;
        } else {
            for (int c : cols) total += widths[c];
        }
        return total;
    }

    /** 实时"制式占用与平均"表下方的汇总文本：每卡一行。 */
    private String liveStatsText(List merged, List live) {
        // This first pass only checks whether any card has a positive duration.
        boolean any = false;
        for (int i = 0; i < merged.size(); i++) {
            if (((ScanStats) merged.get(i)).totalMs > 0L) {
                any = true;
                break;
            }
        }
        // A non-empty list with no duration anywhere collapses to one message instead of a no-data
        // line per card. An empty list falls through and ends with the no-statistics text.
        if (!merged.isEmpty() && !any) {
            return "暂无数据（未采集，或刚开还没走满一轮）";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < merged.size(); i++) {
            ScanStats stat = (ScanStats) merged.get(i);
            if (b.length() > 0) b.append("\n");
            b.append(slotDisplayName(i, stat, slotOf(live, i)));
            b.append("：");
            b.append(stat.totalMs > 0L ? SignalStats.describeDurations(stat) : "暂无数据");
        }
        if (b.length() == 0) b.append("还没有统计数据");
        return b.toString();
    }

    /** 重建小区占用表：一行表头 + rows 行数据。 */
    private void rebuildCellTable(int rows) {
        // The old rows are dropped and recreated, and cellCells is replaced alongside so it never
        // points at detached views.
        cellTable.removeAllViews();
        // The header row passes no output array, so its views are not tracked.
        cellTable.addView(buildTableRow(CELL_COLUMN_WIDTHS, CELL_HEADERS, null, -1));
        cellCells = new TextView[rows][CELL_HEADERS.length];
        for (int r = 0; r < rows; r++) {
            TextView[] cells = new TextView[CELL_HEADERS.length];
            cellTable.addView(buildTableRow(CELL_COLUMN_WIDTHS, null, cells, -1));
            cellCells[r] = cells;
        }
    }

    /**
     * 建一行表格。headers 非 null 为表头行（带底色），否则为数据行（初始 "—"）；
     * out 非 null 时回填各单元格；leftColumn 列左对齐，其余居中。
     */
    private LinearLayout buildTableRow(float[] widths, String[] headers, TextView[] out, int leftColumn) {
        LinearLayout row = UiFactory.createRow(context);
        row.setGravity(Gravity.TOP);
        // Width accumulates from the same 14 dp base as totalWidth, keeping each row as wide as
        // its container.
        float total = 14;
        for (int c = 0; c < widths.length; c++) {
            total += widths[c];
            TextView cell;
            if (headers != null) {
                String h = headers[c];
                if (h == null) h = "";
                cell = UiFactory.createText(context, h, 10, UiFactory.TEXT_SECONDARY);
            } else {
                cell = UiFactory.createMonoText(context, "—", 10, UiFactory.TEXT_PRIMARY);
            }
            // Passing -1 as leftColumn matches no column, so every cell is centred. The mode table
            // passes 0 to left-align the card name.
            cell.setGravity(c == leftColumn ? Gravity.START : Gravity.CENTER);
            if (out != null) out[c] = cell;
            row.addView(cell, new LinearLayout.LayoutParams(UiFactory.dp(widths[c]), -2));
        }
        // Header rows get the rounded panel background and 1 dp more vertical padding than data
        // rows.
        if (headers != null) {
            row.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 8));
            row.setPadding(UiFactory.dp(7), UiFactory.dp(8), UiFactory.dp(7), UiFactory.dp(8));
        } else {
            row.setPadding(UiFactory.dp(7), UiFactory.dp(7), UiFactory.dp(7), UiFactory.dp(7));
        }
        row.setLayoutParams(new LinearLayout.LayoutParams(UiFactory.dp(total), -2));
        return row;
    }

    /** 按可见列重建制式占用表：一行表头 + rows 行数据。 */
    private void rebuildModeTable(int[] cols, int rows) {
        summaryTable.removeAllViews();
        // Resizing the container first keeps the horizontal scroll extent in step with the new
        // visible column set.
        setRowWidth(summaryTable, cols, SUMMARY_COLUMN_WIDTHS);
        String[] names = new String[cols.length];
        float[] widths = new float[cols.length];
        // Names and widths are projected through cols, so visible position i shows column id
        // cols[i].
        for (int i = 0; i < cols.length; i++) {
            int col = cols[i];
            names[i] = SUMMARY_COLUMN_NAMES[col];
            widths[i] = SUMMARY_COLUMN_WIDTHS[col];
        }
        TextView[] headers = summaryHeaders = new TextView[cols.length];
        summaryTable.addView(buildTableRow(widths, names, headers, 0));
        summaryCells = new TextView[rows][cols.length];
        for (int r = 0; r < rows; r++) {
            TextView[] cells = new TextView[cols.length];
            summaryTable.addView(buildTableRow(widths, null, cells, 0));
            summaryCells[r] = cells;
        }
    }

    private static String cellPrefix(CellSnapshot snap) {
        // simIndex is zero-based, so 0 becomes 卡1, while a negative index is labelled as the
        // device itself. A null snapshot gives an empty prefix.
        if (snap == null) return "";
        if (snap.simIndex >= 0) return "卡" + (snap.simIndex + 1);
        return "本机";
    }

    /** 获取展示插槽：优先 stat 的 detail，空时用 slotRef 的 describeSlot。 */
    private String slotDisplayName(int slot, ScanStats stat, CellSnapshot slotRef) {
        // A missing or empty detail falls back to the snapshot's describeSlot text.
        String d = stat == null || stat.label == null ? "" : stat.label;
        if (d.isEmpty() && slotRef != null) d = slotRef.describeSlot();
        if (stat != null && stat.slotIndex >= 0) {
            // 统计项自带槽位号时按它编号。
            return CellularUsageTracker.buildCardLabel(stat.slotIndex + 1, d);
        }
        // Without a typeCode, only row 0 is card 1. Every other row index is labelled card 2, so a
        // third row would also read 2.
        return CellularUsageTracker.buildCardLabel(slot == 0 ? 1 : 2, d);
    }

    /** 摘要表单元格前景色：平均值按阈值染色。 */
    private int summaryColor(ScanStats stat, int slot, int columnId) {
        // Rows without stats are drawn in the secondary colour throughout.
        if (stat == null) return UiFactory.TEXT_SECONDARY;
        switch (columnId) {
            case COL_SLOT: return UiFactory.TEXT_PRIMARY;
            // Share and cell-count columns dim when the leg has no bytes or no cells. Average
            // columns are coloured by the rsrpColor / sinrColor thresholds, and NaN averages dim.
            case COL_4G_SHARE: return stat.lteMs > 0 ? UiFactory.TEXT_PRIMARY : UiFactory.TEXT_SECONDARY;
            case COL_4G_CELLS: return countValue(stat, 1) > 0 ? UiFactory.TEXT_PRIMARY : UiFactory.TEXT_SECONDARY;
            case COL_4G_COVER: return rsrpColor(avg(stat.lteRsrpSum, stat.lteRsrpCount));
            case COL_4G_SINR: return sinrColor(avg(stat.lteSinrSum, stat.lteSinrCount));
            case COL_5G_SHARE: return stat.nrMs > 0 ? UiFactory.TEXT_PRIMARY : UiFactory.TEXT_SECONDARY;
            case COL_5G_CELLS: return countValue(stat, 2) > 0 ? UiFactory.TEXT_PRIMARY : UiFactory.TEXT_SECONDARY;
            case COL_5G_RSRP: return rsrpColor(avg(stat.nrRsrpSum, stat.nrRsrpCount));
            case COL_5G_SINR: return sinrColor(avg(stat.nrSinrSum, stat.nrSinrCount));
            default: return UiFactory.TEXT_PRIMARY;
        }
    }

    /** 小区数单元格：统计器里该卡该腿（1=4G，2=5G）的小区数。 */
    private String describeCellCount(ScanStats stat, int mode) {
        // Unlike countValue, this returns a dash rather than 0 when the card has no duration or no
        // tracker exists. That keeps "not measured" distinct from zero.
        CellularUsageTracker a = activeSignalStats();
        if (stat == null || stat.totalMs <= 0) return "—";
        if (a == null) return "—";
        return String.valueOf(a.countUniqueEntries(stat.key, mode));
    }

    /**
     * 生成"制式占用与平均"表的单元格文本：stat 为 null 时只填卡槽列。
     */
    private String summaryCell(ScanStats stat, int slot, int columnId, CellSnapshot slotRef) {
        // A row without stats still shows its slot name, so the row stays identifiable; every
        // other cell shows a dash.
        if (stat == null) {
            return columnId == COL_SLOT ? slotDisplayName(slot, null, slotRef) : "—";
        }
        switch (columnId) {
            case COL_SLOT: return slotDisplayName(slot, stat, slotRef);
            // Each share divides that leg's bytes field by getTotal, formatted by
            // SignalStats.formatPercent.
            case COL_4G_SHARE: return SignalStats.formatPercent(stat.lteMs, stat.lteNrDuration());
            case COL_4G_CELLS: return describeCellCount(stat, 1);
            case COL_4G_COVER: return SignalStats.formatRounded(avg(stat.lteRsrpSum, stat.lteRsrpCount));
            case COL_4G_SINR: return SignalStats.formatOneDecimal(avg(stat.lteSinrSum, stat.lteSinrCount));
            case COL_5G_SHARE: return SignalStats.formatPercent(stat.nrMs, stat.lteNrDuration());
            case COL_5G_CELLS: return describeCellCount(stat, 2);
            case COL_5G_RSRP: return SignalStats.formatRounded(avg(stat.nrRsrpSum, stat.nrRsrpCount));
            case COL_5G_SINR: return SignalStats.formatOneDecimal(avg(stat.nrSinrSum, stat.nrSinrCount));
            default: return "—";
        }
    }

    /** 实时走势图的空状态提示。 */
    private String sparklineStatus(CellStatsManager mgr) {
        // Checks run in priority order: no parameter selected, then service not running, then
        // simply no history yet.
        if (!DiagPointSwitch.isAnyEnabled()) return "两个参数都没选　→ 点上方 RSRP / SINR 开始打点（不点不记）";
        if (!mgr.isServiceRunning()) return "当前未读取状态数据（退到后台了）　→ 回到 App 即恢复";
        return "已选参数，但历史序列还是空的　→ 等几秒";
    }

    /** 双卡走势状态行。 */
    private String sparklineStatus(CellStatsManager mgr, List series) {
        // A non-positive chart time means the chart has no sample yet, so only the waiting text is
        // returned.
        long t = chart.getCurrentTime();
        if (t <= 0L) return "等待首个采样…";
        StringBuilder b = new StringBuilder();
        b.append("窗口 ").append(rangeLabel())
                .append("　").append(clockFmt.format(new Date(chart.getWindowStart())))
                .append(" ~ ").append(clockFmt.format(new Date(t)));
        if (chart.isFollowingLatest()) b.append("　跟随最新（拖动图区可回看历史，点图放大）");
        else b.append("　已滑到历史（点「回到最新」跳回，点图放大）");
        b.append("　").append(DiagPointSwitch.describeState(mgr.isServiceRunning()));
        for (int i = 0; i < series.size(); i++) {
            // The per-card point count is the length of each snapshot's timeList.
            CellSnapshot s = ((CellStateTracker) series.get(i)).signalHistory;
            b.append("　[").append(cellPrefix(s)).append("] ").append(s.timeList.size()).append(" 点");
        }
        return b.toString();
    }

    /** 计数的小封装：空统计器 / null stat 都返回 0。 */
    private int countValue(ScanStats stat, int mode) {
        CellularUsageTracker a = activeSignalStats();
        // Returns 0 for a null stat or a missing tracker, which summaryColor reads as "dim this
        // cell".
        if (stat == null || a == null) return 0;
        return a.countUniqueEntries(stat.key, mode);
    }

    /** 退出回放，回到实时。 */
    final void reset() {
        // Every replay field and cached key is cleared, so the following onRefresh() rebuilds both
        // tables and re-feeds the chart from live data.
        readonlyFile = null;
        readonlyHead = "";
        readonlyWarn = "";
        readonlySeries = new CardSeries[0];
        readonlyReports = new ArrayList();
        readonlyAgg = null;
        mixedCarriers = false;
        cellKey = "";
        readonlyAll = true;
        readonlyKey = "";
        summaryKey = "";
        // The chart is returned to following the latest sample before live data is drawn into it.
        chart.resetToLatest();
        onRefresh();
    }

    /** 刷新小区占用表。行 = 统计器报表里的候选。 */
    private void refreshCellTable() {
        CellularUsageTracker a = activeSignalStats();
        // Rows are whatever buildReport returns. With no tracker the table shows only its header.
        List all = a == null ? new ArrayList() : a.buildReport();
        // The key is source plus row count, for example "live/3". Changing either rebuilds the
        // rows; otherwise the existing cells are only rewritten.
        String key = (readonlyFile == null ? "live" : readonlyHead) + "/" + all.size();
        if (!key.equals(cellKey) || cellCells == null || cellCells.length != all.size()) {
            rebuildCellTable(all.size());
            cellKey = key;
        }
        for (int r = 0; r < cellCells.length; r++) {
            // Any row beyond the report length renders as dashes.
            SignalFilterSettings g = r < all.size() ? (SignalFilterSettings) all.get(r) : null;
            for (int c = 0; c < CELL_HEADERS.length; c++) {
                TextView cell = cellCells[r][c];
                cell.setText(cellCellText(g, c));
                cell.setTextColor(cellCellColor(g, c));
            }
        }
        setRich(cNote, cellHeadText());
        setRich(cData, cellValueText(all, a));
    }

    /** 按可见列填制式占用表；live 为 null 时槽位名不参考实时卡槽。 */
    private void refreshSummaryTable(List merged, int[] cols, List live) {
        if (summaryCells == null) return;
        for (int r = 0; r < summaryCells.length; r++) {
            ScanStats stat = r < merged.size() ? (ScanStats) merged.get(r) : null;
            // Bounded by both cols and the row's length, so a column set longer than the built
            // rows cannot index past them.
            for (int ci = 0; ci < cols.length && ci < summaryCells[r].length; ci++) {
                int colId = cols[ci];
                TextView cell = summaryCells[r][ci];
                // slotOf returns null when live is null. That is how replay rows avoid borrowing
                // live card names.
                cell.setText(summaryCell(stat, r, colId, slotOf(live, r)));
                cell.setTextColor(summaryColor(stat, r, colId));
            }
        }
    }

    /** 按当前可见列设置横向 ScrollView 内表格容器的宽度。 */
    private static void setRowWidth(LinearLayout row, int[] cols, float[] widths) {
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        // No layout params means the container is not attached yet, so nothing is resized.
        if (lp == null) return;
        lp.width = UiFactory.dp(totalWidth(cols, widths));
        row.setLayoutParams(lp);
    }

    /** 小区行单元格文本。g == null 返回 "—"。 */
    private String cellCellText(SignalFilterSettings g, int col) {
        if (g == null) return "—";
        switch (col) {
            // The first two columns are blank unless includeHidden is set. A non-positive
            // selectedIndex shows 未提供 instead of a band number.
            case 0: return g.includeHidden ? CellularUsageTracker.generationName(g.minLevel) : "";
            case 1: return g.includeHidden ? (g.selectedIndex > 0 ? String.valueOf(g.selectedIndex) : "未提供") : "";
            case 2: return g.label;
            // When sortDescending is set, both count columns read 无.
            case 3: return g.sortDescending ? "无" : String.valueOf(g.minCount);
            case 4: return g.sortDescending ? "无" : String.valueOf(g.maxLevel);
            default: return "";
        }
    }

    /** 小区行单元格文本色：前两列次色，有数据为主色，"无"为次色。 */
    private int cellCellColor(SignalFilterSettings g, int col) {
        if (g == null) return UiFactory.TEXT_SECONDARY;
        // The first two columns are always secondary; the rest dim when the row has sortDescending
        // set.
        if (col == 0 || col == 1) return UiFactory.TEXT_SECONDARY;
        return g.sortDescending ? UiFactory.TEXT_SECONDARY : UiFactory.TEXT_PRIMARY;
    }

    /** 小区表下方的尾注：解释小区数、占用不足5s 的口径及缺数据原因。 */
    private String cellValueText(List all, CellularUsageTracker a) {
        StringBuilder b = new StringBuilder();
        b.append("小区数 = 该频点上占用过的不同小区个数（按「站号-小区号」去重；拆分不出站号时退回 PCIxxx）。「无」＝这张卡这一趟没占用过这个频点。");
        b.append("\n占用不足5s次数 = 在该频点上连续占用不到 5 秒就切走的次数，同一个小区被短暂占用多次会各算一次。");
        // This extra line appears only when the tracker reports events whose duration was not
        // measured.
        if (a != null && a.totalEventCount() > 0) {
            b.append("\n另有 ").append(a.totalEventCount()).append(" 次短暂占用没量出时长（只占了一拍、或中间断过流），单列在此、没有并进上面那一列。");
        }
        boolean missingBand = false;
        for (int i = 0; i < all.size(); i++) {
            SignalFilterSettings h = (SignalFilterSettings) all.get(i);
            // A row counts as missing its band when it lacks sortDescending and has no positive
            // selectedIndex.
            if (!h.sortDescending && h.selectedIndex <= 0) missingBand = true;
        }
        if (missingBand) {
            b.append("\n频点写「未提供」＝这份记录里没有频点列（老版本文件或合并产物），不是频点为 0。");
        }
        // The incomplete-5G footnote appears only in replay, and only when onReplayLoaded set
        // mixedCarriers.
        if (readonlyFile != null && mixedCarriers) {
            b.append("\n这份文件的 5G 小区标识不全（老版本记录只写了 NR 的读数、没写 NR 的小区号），5G 的小区数会偏少。");
        }
        if (all.isEmpty()) b.append("\n本次还没有可统计的占用（等几拍，或确认已经在记录）。");
        return b.toString();
    }

    /** 小区表上方说明：回放时写文件名，实时时写统计状态。 */
    private String cellHeadText() {
        // In replay the note names the file. In live mode it repeats the collection status wording
        // used by collectionNote.
        if (readonlyFile != null) {
            return "回放数据：" + readonlyHead + "　（与上面的制式占用表是同一份文件）";
        }
        CellStatsManager mgr = CellStatsManager.getInstance();
        boolean running = mgr != null && mgr.recording;
        if (!running && SignalStats.getStartMs() <= 0L) {
            return "表中「—」＝没统计（不是 0）";
        }
        String d = "起点 " + clockFmt.format(new Date(SignalStats.getStartMs()))
                + "　已统计 " + SignalStats.formatDuration(SignalStats.maxCellDuration());
        return (running ? "统计中 · " : "已停止统计（本表定格，不再增长）· ") + d;
    }

    /** 图例说明：块序或同窗配色说明，并同步 4G / 5G 色块颜色。 */
    private String legendText() {
        StringBuilder b = new StringBuilder();
        RecordGroup file = readonlyFile;
        // Series come from the file in replay and from the live cache otherwise.
        CardSeries[] series = file != null ? readonlySeries : liveSeries;
        if (series.length == 0) {
            b.append(file != null ? "这份文件里没有可画的卡" : "等待读取卡槽…");
        } else if (sameWindow && series.length > 1) {
            b.append("同窗：颜色＝运营商（联通红 电信蓝 移动黄 广电绿），");
            b.append("圆点＝4G、三角＝5G、虚线＝卡2，同一参数共用一套标度");
        } else {
            b.append("块序：");
            for (int i = 0; i < series.length; i++) {
                if (i > 0) b.append("　");
                b.append(i + 1);
                b.append(' ');
                b.append(series[i].title);
            }
        }
        // Replay checks what the file contains, while live mode checks the global switches.
        if (readonlyFile != null) {
            if (!readonlyRsrp && !readonlySinr) {
                b.append("\n这份文件里没有 RSRP / SINR 读数。");
            }
        } else if (!DiagPointSwitch.isAnyEnabled()) {
            b.append("\n当前两个打点开关都没开 → 不记曲线，图上是空的。");
        }
        // Swatch colours are reapplied on every call, so they follow whatever LegendColors
        // currently returns.
        swatch4g.setBackgroundColor(NetworkUtils.getPrimaryColor());
        swatch5g.setBackgroundColor(NetworkUtils.getSecondaryColor());
        return b.toString();
    }

    /** 只追加非空、且不是只有前缀的行。 */
    private static void appendLine(StringBuilder b, String line) {
        // A line ending in the full-width colon is a bare card prefix whose message came out
        // empty, such as 卡1： alone, and it is dropped.
        if (line != null && !line.trim().isEmpty() && !line.endsWith("：")) {
            if (b.length() > 0) b.append("\n");
            b.append(line);
        }
    }

    /** 取第 slot 张卡的信号快照；越界或列表为 null 返回 null。 */
    private static CellSnapshot slotOf(List items, int slot) {
        // A negative or out-of-range slot, or a null list, all give null, which callers treat as
        // having no live snapshot.
        if (items == null || slot < 0 || slot >= items.size()) return null;
        return ((CellStateTracker) items.get(slot)).signalHistory;
    }

    /** 实时模式下回放区的说明文字。 */
    private String emptyHint() {
        // Priority order: a load in progress, then the last load error, then the general hint,
        // whose length depends on showExtras.
        if (readonlyBusy) return "正在读这份文件…";
        if (!fileMessage.isEmpty()) return fileMessage;
        return UiFactory.showExtras
                ? "现在看的是实时数据。加载一份历史文件后，本页的曲线与占比表会「一起」切到那份文件（不掺实时值）；点「退出回放，回到实时」随时切回来。"
                : "现在看的是实时数据。";
    }

    /** 后台线程读入文件，完成后回调 onReplayLoaded。 */
    final void loadFile(final File file) {
        // A null file is ignored without touching any state.
        if (file == null) return;
        // Busy is set and onRefresh() runs before the worker starts. This disables the load button and
        // clears any previous error on screen before parsing begins.
        readonlyBusy = true;
        fileMessage = "";
        onRefresh();
        // Parsing runs on a new thread. onReplayLoaded touches views and must therefore run on the
        // main thread, for which uiHandler is available.
        new Thread(new LoadTrackTask(this, file)).start();
    }

    /** 时间条拖动：按进度换算窗口起点并跳过去，退出"全程"。 */
    final void onWindowSelected(int progress) {
        // Ignored in live mode, where the range bar is hidden anyway.
        if (readonlyFile == null) return;
        if (readonlyAll) {
            readonlyAll = false;
        }
        // The window width is read after readonlyAll is cleared. Dragging out of full-file view
        // therefore switches to the selected window width instead of the file span.
        long windowDur = currentWindowMs();
        // TimeRange.interpolate turns the 0..1000 progress into a window start inside the file
        // range, given the window width.
        long newStart = TimeRange.interpolate(readonlyStart, readonlyEnd, windowDur, progress);
        chart.moveTo(newStart, windowDur);
        // With readonlyAll now false, the pill for the current windowMs lights and the full-file
        // pill goes dark.
        for (int i = 0; i < windowButtons.length; i++) {
            UiFactory.styleToggle(windowButtons[i], !readonlyAll && WINDOW_DURATIONS_MS[i] == windowMs);
        }
        UiFactory.styleToggle(readonlyAllBtn, readonlyAll);
        updateRangeBar();
        setRich(chartStatus, rangeStatusText());
    }

    /** 回放模式下刷新两张表与图。 */
    private void refreshReplayView() {
        // Replay tables get one row per file record, with at least one row so an empty file still
        // shows a header and a placeholder row.
        int[] cols = summaryVisibleColumns();
        String mk = summaryLayoutKey(cols, Math.max(1, readonlyReports.size()));
        if (!mk.equals(summaryKey)) {
            rebuildModeTable(cols, Math.max(1, readonlyReports.size()));
            summaryKey = mk;
        }
        refreshSummaryTable(readonlyReports, cols, null);
        setRich(sNow, replaySummaryNote());
        setRich(summaryData, replayStatsText());
        String warn = readonlyNoteText();
        setRich(summaryNote, warn);
        setVisible(summaryNote, !warn.isEmpty());

        refreshCellTable();

        // 图上画什么由文件决定；只有数据源、开关或窗口变了才重新喂图。
        long windowDur = currentWindowMs();
        // The key captures the file, its available readings, the layout flags, the window width
        // and the follow state, for example "log/truefalse/falsefalse/60000/true". Any difference
        // re-feeds the chart; otherwise the chart keeps its current position.
        String key = readonlyHead + "/" + readonlyRsrp + readonlySinr
                + "/" + sameWindow + sameFrame
                + "/" + windowDur + "/" + chart.isFollowingLatest();

        if (!key.equals(readonlyKey)) {
            readonlyKey = key;
            chart.setData(readonlySeries, readonlyRsrp, readonlySinr, sameWindow, sameFrame,
                    windowDur, readonlyEmptyHint());
        }
        setRich(chartStatus, rangeStatusText());
        chartStatus.setTextColor(UiFactory.TEXT_SECONDARY);
    }

    /** 回放·制式占用表下方的汇总：每张卡一行。 */
    private String replayStatsText() {
        // No records at all, and records with no positive duration, produce two distinct messages.
        if (readonlyReports.isEmpty()) {
            return "这份文件里没有可统计的卡。";
        }
        StringBuilder b = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < readonlyReports.size(); i++) {
            if (((ScanStats) readonlyReports.get(i)).totalMs > 0L) any = true;
        }
        if (!any) {
            return "这份文件里没有可算的时长（点太稀或时间戳都一样）。";
        }
        for (int i = 0; i < readonlyReports.size(); i++) {
            ScanStats stat = (ScanStats) readonlyReports.get(i);
            if (b.length() > 0) b.append("\n");
            // Slot names here ignore live cards, so only each stat's own detail and typeCode label
            // it.
            b.append(slotDisplayName(i, stat, null));
            b.append("：");
            b.append(stat.totalMs > 0L ? SignalStats.describeDurations(stat) : "文件里没有这张卡的数据");
        }
        return b.toString();
    }

    /** 回放·走势图无数据时的提示。 */
    private String readonlyEmptyHint() {
        // Checked in order: no series at all, then no reading columns in the file.
        if (readonlySeries.length == 0) return "这份文件里没有可画的点";
        if (!readonlyRsrp && !readonlySinr) return "这份文件里没有 RSRP / SINR 读数";
        return "回放：图上画的是文件里的量";
    }

    /** 回放状态行：窗口、起止时刻、是否跟随末端，以及每张卡的点数。 */
    final String rangeStatusText() {
        long t = chart.getCurrentTime();
        if (t <= 0L) return "这份文件没有可画的点。";
        StringBuilder b = new StringBuilder();
        // The structure matches the live status line, but 全程 replaces the window label while
        // readonlyAll holds, and each series reports its own pointCount.
        b.append("窗口 ").append(readonlyAll ? "全程" : rangeLabel())
                .append("　").append(clockFmt.format(new Date(chart.getWindowStart())))
                .append(" ~ ").append(clockFmt.format(new Date(t)));
        if (chart.isFollowingLatest()) b.append("　跟随数据末端（拖动图区或下方时间条回看）");
        else b.append("　已滑到中间（点「回到最新」跳回末端，或用时间条定位）");
        for (int i = 0; i < readonlySeries.length; i++) {
            b.append("　[").append(readonlySeries[i].title).append("] ")
                    .append(readonlySeries[i].size).append(" 点");
        }
        return b.toString();
    }

    /** 回放·制式占用表的缺数据说明：哪张卡哪条腿在文件里没有有效读数。 */
    private String readonlyNoteText() {
        // Warnings are per card and per leg. They cover only legs with time, and only metrics
        // whose switch is on. The averaging note is appended only when there is at least one
        // warning and showExtras is set.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < readonlyReports.size(); i++) {
            ScanStats stat = (ScanStats) readonlyReports.get(i);
            if (stat.totalMs > 0L) {
                String prefix = slotDisplayName(i, stat, null) + "：";
                if (DiagPointSwitch.rsrpEnabled) {
                    if (stat.lteMs > 0L && stat.lteRsrpCount == 0) {
                        appendLine(b, prefix + "4G 侧在文件里没有有效 RSRP");
                    }
                    if (stat.nrMs > 0L && stat.nrRsrpCount == 0) {
                        appendLine(b, prefix + "5G 侧在文件里没有有效 RSRP（老版本记录没有 NR 那两列，或当时没上报 SS-RSRP）");
                    }
                }
                if (DiagPointSwitch.sinrEnabled) {
                    if (stat.lteMs > 0L && stat.lteSinrCount == 0) {
                        appendLine(b, prefix + "4G 侧在文件里没有有效 SINR");
                    }
                    if (stat.nrMs > 0L && stat.nrSinrCount == 0) {
                        appendLine(b, prefix + "5G 侧在文件里没有有效 SINR");
                    }
                }
            }
        }
        if (b.length() == 0) return "";
        if (UiFactory.showExtras) {
            b.append("\n（回放表口径与实时表一致：占比按占用时长，均值只算文件里真有值的那几拍；本列为空的行不含在均值里。）");
        }
        return b.toString();
    }

    /** 回放状态行：文件名、卡数、时间范围，以及图上画什么的说明。 */
    private String readonlyStatusText() {
        StringBuilder b = new StringBuilder();
        b.append("回放中").append(readonlyAll ? "（全程）" : "").append("：").append(readonlyHead)
                .append("　").append(readonlyReports.size()).append(" 张卡");
        // The time range is printed only when end is after start, so a file without usable
        // timestamps shows just its title and card count.
        if (readonlyEnd > readonlyStart) {
            b.append("　").append(clockFmt.format(new Date(readonlyStart)))
                    .append(" → ").append(clockFmt.format(new Date(readonlyEnd)))
                    .append("（共 ").append(SignalStats.formatDuration(readonlyEnd - readonlyStart)).append("）");
        }
        if (UiFactory.showExtras) {
            b.append("\n图上画什么由文件决定：")
                    .append(readonlyRsrp ? "RSRP" : "没有 RSRP 列").append(" / ")
                    .append(readonlySinr ? "SINR" : "没有 SINR 列")
                    .append("（与「对比参数」那两个开关无关）。")
                    .append("4G 腿 = 文件里制式写 LTE 的拍，5G 腿 = 卡N_NR_RSRP 有值的拍。");
            if (readonlyWarn != null && !readonlyWarn.isEmpty()) {
                b.append("\n取数说明：").append(readonlyWarn);
            }
        }
        return b.toString();
    }

    /** 回放·制式占用表上方说明：文件名、时间范围与占比口径。 */
    private String replaySummaryNote() {
        StringBuilder b = new StringBuilder();
        b.append("回放数据：").append(readonlyHead);
        if (readonlyEnd > readonlyStart) {
            b.append("　").append(clockFmt.format(new Date(readonlyStart)))
                    .append(" ~ ").append(clockFmt.format(new Date(readonlyEnd)))
                    .append("　共 ").append(SignalStats.formatDuration(readonlyEnd - readonlyStart));
        }
        return b.append("\n占比 = 该制式占用时长 ÷ 4G+5G 时长（分母只算能判出 4G / 5G 的那些拍）；判不出制式的那段（2G / 3G / 无服务 / 未上报）不进分母，单列在下面。每拍时长 = 与下一个点的间隔，单段超过 60 秒按 60 秒算（那段没在观测，不能整段算成某个制式的占用）。")
                .toString();
    }

    /** 回放窗口宽度：全程时为整份文件时长（无时长时退回所选窗口）。 */
    private long currentWindowMs() {
        // Full-file view uses the whole span, so 09:00:00 to 09:20:00 gives 1,200,000 ms. A zero
        // or negative span falls back to windowMs.
        if (!readonlyAll) return windowMs;
        long span = readonlyEnd - readonlyStart;
        return span <= 0L ? windowMs : span;
    }

    /** Mean of a ScanStats sum, NaN when nothing was counted. */
    private static double avg(long sum, int count) {
        return count > 0 ? (double) sum / count : Double.NaN;
    }

    private static int rsrpColor(double v) {
        // NaN means no average and is dimmed. Otherwise the value is rounded before the threshold
        // colour lookup, for example -95.6 becomes -96.
        return Double.isNaN(v) ? UiFactory.TEXT_SECONDARY : UiFactory.rsrpColor(Integer.valueOf((int) Math.round(v)));
    }

    /** 仅当内容真变了才 setText 一次；避免每 tick 对静态文本重复 layout/重绘。 */
    static void setRich(TextView view, String value) {
        // contentEquals compares against the view's current CharSequence, so an unchanged string
        // causes no setText. A null value or view leaves everything as it is.
        if (view != null && value != null && !value.contentEquals(view.getText())) {
            view.setText(value);
        }
    }

    /** 仅当状态真变了才改可见性（避免每 tick 无意义 setVisibility）。 */
    private static void setVisible(View v, boolean visible) {
        if (v == null) return;
        int vis = visible ? View.VISIBLE : View.GONE;
        // The visibility is written only when it differs from the current one, mapping false to
        // GONE, never INVISIBLE.
        if (v.getVisibility() != vis) v.setVisibility(vis);
    }

    /** 弹窗列出已有记录文件，点一条直接读入回放。 */
    final void showOpenDialog() {
        // The dialog is built in code: a padded vertical body placed inside a ScrollView, so a
        // long file list scrolls.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = UiFactory.createVerticalLayout(context);
        body.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16));
        int pad = UiFactory.dp(14);
        body.setPadding(pad, pad, pad, pad);

        TextView title = UiFactory.createText(context, "数据回放（选一份历史数据）", 15, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        body.addView(title);
        body.addView(UiFactory.createVerticalSpacer(context, 6));

        body.addView(UiFactory.createText(context,
                "默认路径：" + FileStore.getDisplayPath(GeoLogRecorder.getRecordDir(context)), 10.5f, UiFactory.TEXT_SECONDARY));
        body.addView(UiFactory.createVerticalSpacer(context, 8));

        // Files are shown in the order GeoLogRecorder returns them; the hint text describes that
        // order as newest first.
        List files = GeoLogRecorder.listRecordFiles(context);
        if (files.isEmpty()) {
            TextView empty = UiFactory.createText(context,
                    "这个目录里还没有可回放的数据。\n"
                            + "到地图页点「开始记录」记一条测试轨迹；或者就用现在这份采集数据 —— "
                            + "（打开 App 起就在自动采样）。",
                    12, UiFactory.TEXT_SECONDARY);
            body.addView(empty);
        } else {
            TextView hint = UiFactory.createText(context,
                    "共 " + files.size() + " 条（按时间从新到旧，点一条即加载）", 10.5f, UiFactory.TEXT_SECONDARY);
            body.addView(hint);
            body.addView(UiFactory.createVerticalSpacer(context, 6));
            for (int i = 0; i < files.size(); i++) {
                final File file = (File) files.get(i);
                StringBuilder lb = new StringBuilder();
                lb.append(file.getName());
                long kb = 0L;
                // If reading the length throws, the size stays at 0 KB instead of aborting the
                // whole list.
                try { kb = file.length() / 1024L; } catch (Throwable t) { }
                lb.append("\n").append(kb).append(" KB　")
                        .append(clockFmt.format(new Date(file.lastModified())))
                        .append(file.getName().startsWith("geolog_") ? "　测试记录" : "　采集数据");
                TextView row = UiFactory.createText(context, lb.toString(), 11.5f, UiFactory.TEXT_PRIMARY);
                row.setPadding(UiFactory.dp(10), UiFactory.dp(8), UiFactory.dp(10), UiFactory.dp(8));
                row.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 16,
                        UiFactory.BORDER_COLOR, 0.5f));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(0, 0, 0, UiFactory.dp(6));
                // Each row's listener is given this page, the dialog and that row's own file.
                row.setOnClickListener(new FileActionClickListener(this, dialog, file));
                body.addView(row, lp);
            }
        }

        body.addView(UiFactory.createVerticalSpacer(context, 4));
        TextView browse = UiFactory.createText(context, "浏览其他位置…", 13, UiFactory.ACCENT);
        browse.setGravity(Gravity.CENTER);
        browse.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
        browse.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999,
                UiFactory.ACCENT, 0.7f));
        browse.setOnClickListener(new DismissAndOpenClickListener(this, dialog));
        body.addView(browse, new LinearLayout.LayoutParams(-1, -2));

        body.addView(UiFactory.createVerticalSpacer(context, 10));
        TextView close = UiFactory.createText(context, "关闭", 13, UiFactory.TEXT_PRIMARY);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
        close.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999,
                UiFactory.BORDER_COLOR, 0.5f));
        close.setOnClickListener(new DismissClickListener5(this, dialog));
        body.addView(close, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(context);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        dialog.show();
        // Window sizing happens after show(). The default frame is made transparent so the rounded
        // body shows. The width is capped at the smaller of 92% of the screen and 460 dp, for
        // example 993 px on a 1080 px screen unless 460 dp is narrower.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int sw = context.getResources().getDisplayMetrics().widthPixels;
            int dw = Math.min((int) (sw * 0.92f), UiFactory.dp(460));
            w.setLayout(dw, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private String summaryLayoutKey(int[] cols, int slotCount) {
        // The key lists the visible column ids and the row count, for example "0,1,2,5,6,/2". Any
        // different key makes the caller run rebuildModeTable.
        StringBuilder b = new StringBuilder();
        for (int c : cols) b.append(c).append(',');
        return b.append('/').append(slotCount).toString();
    }

    private static int sinrColor(double v) {
        // Same pattern as rsrpColor: NaN is dimmed, otherwise the rounded value picks the colour.
        return Double.isNaN(v) ? UiFactory.TEXT_SECONDARY : UiFactory.sinrColor((int) Math.round(v));
    }

    /** 刷新时间条的进度、起止时刻与提示（仅回放时显示）。 */
    final void updateRangeBar() {
        // In live mode the bar is only hidden and nothing else is computed.
        boolean inReplay = readonlyFile != null;
        setVisible(rangeBar, inReplay);
        if (!inReplay) return;
        long windowDur = currentWindowMs();
        long t = chart.getCurrentTime();
        // The chart's current time is converted back to a 0..1000 position, and setProgress is
        // skipped when the thumb is already there.
        int permille = TimeRange.ratioPermille(readonlyStart, readonlyEnd, windowDur, t);
        if (rangeSeek.getProgress() != permille) rangeSeek.setProgress(permille);
        setRich(rangeLeft, t > 0 ? clockFmt.format(new Date(chart.getWindowStart())) : "");
        setRich(rangeRight, t > 0 ? clockFmt.format(new Date(t)) : "");
        // hasRange decides whether there is anything to drag. In full-file mode the window already
        // covers the whole span, so the tip explains how to switch to a shorter window.
        setRich(rangeTip,
                TimeRange.hasRange(readonlyStart, readonlyEnd, windowDur)
                        ? "拖动 = 在整份记录里前后回看（在图上左右划也能拖）。两端是这一窗的起止时刻。"
                        : "当前窗口是「全程」，整段已经在一屏里 —— 选 1 / 5 / 10 分钟，或者直接拖这条：会切到逐段窗口回看。");
    }

    /** 刷新回放区按钮、各表标题与说明。 */
    private void refreshReplayControls() {
        // The load button is relabelled once a file is loaded, and is disabled and dimmed to 45%
        // alpha while loading.
        setRich(readonlyBtn, readonlyFile == null ? "加载数据文件" : "换一份数据文件");
        readonlyBtn.setEnabled(!readonlyBusy);
        float alpha = readonlyBusy ? 0.45f : 1f;
        if (readonlyBtn.getAlpha() != alpha) readonlyBtn.setAlpha(alpha);
        setVisible(readonlyFullBtn, readonlyFile != null);
        setRich(sHeader, readonlyFile == null ? "制式占用与平均（本次运行以来）"
                : "制式占用与平均（回放：" + readonlyHead + "）");
        setRich(cHeader, readonlyFile == null ? "小区占用统计（本次记录以来）"
                : "小区占用统计（回放：" + readonlyHead + "）");
        setRich(replayNote, readonlyFile == null ? emptyHint() : readonlyStatusText());
        // Note colour is secondary for the plain live hint, labelColor while a load error is
        // shown, and accent while in replay.
        replayNote.setTextColor(readonlyFile == null
                ? (fileMessage.isEmpty() ? UiFactory.TEXT_SECONDARY : UiFactory.WARN)
                : UiFactory.ACCENT);
    }

    /** 卡数变化时重建实时序列缓存。 */
    private void ensureSliceCount(List items) {
        // Cached series objects are reused while the card count stays the same. Any change
        // replaces the whole array with fresh objects.
        if (liveSeries.length == items.size()) return;
        liveSeries = new CardSeries[items.size()];
        for (int i = 0; i < liveSeries.length; i++) {
            liveSeries[i] = new CardSeries();
        }
    }

    @Override
    public void onRefresh() {
        // Re-renders the whole page. Shared controls are styled first, then either the replay
        // branch or the live branch fills the tables and chart.
        CellStatsManager mgr = CellStatsManager.getInstance();
        List live = mgr.getScanList();
        refreshReplayControls();
        updateRangeBar();
        UiFactory.styleToggle(btnRsrp, DiagPointSwitch.rsrpEnabled);
        UiFactory.styleToggle(btnSinr, DiagPointSwitch.sinrEnabled);
        UiFactory.styleToggle(sameWindowBtn, sameWindow);
        UiFactory.styleToggle(sameFrameBtn, sameFrame);
        for (int i = 0; i < windowButtons.length; i++) {
            // Live mode lights the pill matching windowMs. Replay lights it only when the page is
            // not in full-file view.
            boolean on = readonlyFile == null
                    ? WINDOW_DURATIONS_MS[i] == windowMs
                    : !readonlyAll && WINDOW_DURATIONS_MS[i] == windowMs;
            UiFactory.styleToggle(windowButtons[i], on);
        }
        UiFactory.styleToggle(readonlyAllBtn, readonlyFile != null && readonlyAll);
        setVisible(readonlyAllBtn, readonlyFile != null);
        legendNote.setText(legendText());
        // Replay returns early, so live values never mix into the file view.
        if (readonlyFile != null) {
            refreshReplayView();
            return;
        }
        int[] cols = summaryVisibleColumns();
        // Live tables keep at least two rows. With one card or none, the second row still shows a
        // slot label and dashes.
        String mk = summaryLayoutKey(cols, Math.max(2, live.size()));
        if (!mk.equals(summaryKey)) {
            rebuildModeTable(cols, Math.max(2, live.size()));
            summaryKey = mk;
        }
        // Per-card stats come from snapshotCells over the scan list and stay index-aligned with
        // live.
        List merged = SignalStats.snapshotCells(live);
        refreshSummaryTable(merged, cols, live);
        sNow.setText(collectionNote(mgr));
        summaryData.setText(liveStatsText(merged, live));
        String warn = liveWarningText(merged, live);
        summaryNote.setText(warn);
        summaryNote.setVisibility(warn.isEmpty() ? View.GONE : View.VISIBLE);
        refreshCellTable();
        // This must run before the loop so liveSeries has exactly one entry per live item.
        ensureSliceCount(live);
        for (int i = 0; i < liveSeries.length; i++) {
            CellSnapshot g = ((CellStateTracker) live.get(i)).signalHistory;
            // Each card's series is refilled from the snapshot's 4G/5G RSRP, 4G/5G SINR, time,
            // cell-key and flag lists, labelled with describeSlot and cellPrefix.
            CardSeries.fillFromLists(liveSeries[i], g.describeSlot(), cellPrefix(g), g.rsrpLteList, g.rsrpNrList,
                    g.sinrLteList, g.sinrNrList, g.timeList, g.cellKeyList, g.flagList, g.noSignalStable, 1000);
        }
        // Live mode re-feeds the chart on every pass, using the global switches, the selected
        // window and the empty-state hint from sparklineStatus.
        chart.setData(liveSeries, DiagPointSwitch.rsrpEnabled, DiagPointSwitch.sinrEnabled,
                sameWindow, sameFrame, windowMs, sparklineStatus(mgr));
        chartStatus.setText(sparklineStatus(mgr, live));
        // The status switches to labelColor when both parameters are off, since nothing is being
        // recorded.
        chartStatus.setTextColor(DiagPointSwitch.isAnyEnabled() ? UiFactory.TEXT_SECONDARY : UiFactory.WARN);
    }

    @Override
    public String getTitle() {
        return "compare";
    }

    /** 文件解析完成：校验结果，建回放统计与曲线，计算起止时刻后刷新。 */
    public void onReplayLoaded(RecordGroup file) {
        // Busy is cleared first, so the load button comes back even when the result is rejected.
        readonlyBusy = false;
        if (file == null) {
            // A null result and an invalid one set different messages. Both leave the replay
            // fields untouched and re-render the current mode.
            fileMessage = "没能读到这份文件（解析结果为空）。";
            onRefresh();
            return;
        }
        if (!file.isValid()) {
            fileMessage = "读不了这份文件：" + file.error;
            onRefresh();
            return;
        }
        readonlyFile = file;
        readonlyHead = file.title;
        readonlyWarn = file.source;
        // Stats and the usage tracker are both built from file.items, so the two tables describe
        // the same records.
        readonlyReports = SignalStats.buildReplayStats(file.items);
        readonlyAgg = CellularUsageTracker.fromReplayBatches(file.items);
        boolean anyNr = false;
        boolean noCarrier = false;
        for (int i = 0; i < file.items.size(); i++) {
            CellSnapshot3 item = file.items.get(i);
            // mixedCarriers ends up true only when some item with hasSecondaryCarrier or
            // isNrNetwork lacks hasOperatorName.
            if (item.hasSecondaryCarrier() || item.isNrNetwork()) {
                anyNr = true;
                if (!item.hasOperatorName()) noCarrier = true;
            }
        }
        mixedCarriers = anyNr && noCarrier;
        readonlySeries = new CardSeries[file.items.size()];
        boolean rsrp = false;
        boolean sinr = false;
        for (int i = 0; i < file.items.size(); i++) {
            CellSnapshot3 item = file.items.get(i);
            readonlySeries[i] = new CardSeries();
            // There is one series per item, filled by CardSeries.fillFromCell. readonlyRsrp
            // becomes true if any item hasTimingInfo or hasSecondaryCarrier, and readonlySinr if
            // any item hasNeighbourInfo or hasBandInfo.
            CardSeries.fillFromCell(readonlySeries[i], item);
            rsrp |= item.hasTimingInfo() || item.hasSecondaryCarrier();
            sinr |= item.hasNeighbourInfo() || item.hasBandInfo();
        }
        readonlyRsrp = rsrp;
        readonlySinr = sinr;
        // 文件整体起止时刻：最早的有效起点与最晚的终点。
        readonlyStart = Long.MAX_VALUE;
        readonlyEnd = 0L;
        for (int i = 0; i < file.items.size(); i++) {
            CellSnapshot3 item = file.items.get(i);
            // Non-positive starts are skipped. For example, starts 0, 1000 and 500 with ends 9000
            // and 8000 give a range of 500 to 9000.
            if (item.startMillis > 0L && item.startMillis < readonlyStart) readonlyStart = item.startMillis;
            if (item.endMillis > readonlyEnd) readonlyEnd = item.endMillis;
        }
        // When no item had a positive start, the sentinel is reset to 0. If the end is also 0, the
        // range is empty and the time-range texts are omitted.
        if (readonlyStart == Long.MAX_VALUE) readonlyStart = 0L;
        // Each load opens in full-file view with all cached keys cleared, so the following onRefresh()
        // rebuilds both tables and feeds the chart.
        readonlyAll = true;
        readonlyKey = "";
        summaryKey = "";
        cellKey = "";
        chart.resetToLatest();
        onRefresh();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
