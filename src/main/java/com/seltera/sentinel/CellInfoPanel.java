/*
 * Builds and drives a geographic view overlay: a root FrameLayout (chipFrame) that stacks an
 * optional base map, a MapView drawing layer, a top bar with tabbed tool groups, a column of map
 * action buttons, a scrollable bottom info panel and a footer. The constructor builds every view
 * and gives each listener object a reference to the panel, so later UI events come back into
 * methods such as selectTab, applyLayerSelection, togglePlayback and checkTopology. Replay
 * playback shares its state through isPlaying, distanceDone and the hideRunnable runnable on
 * mainHandler, and syncPlayback maps the offset onto a record point, a progress value and the info
 * views. The topology-check fields (checking, checkEngine, checkedTopology, pendingTab) let one
 * check result be reused for an import and hold the requested issue tab while a check runs.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class CellInfoPanel {
    private static final int RETRY_DELAY_MS = 300;
    private static final long SEEK_HOLD_MS = 120L;
    /**
     * Preference holding the ask-name flag as an int; buildControls reads it once and treats any
     * nonzero value as on.
     */
    private static final String CUSTOM_NAME_KEY = "rec.customname";
    private static final long HIDE_DELAY_MS = 2000L;
    /**
     * Tab captions are indexed by mode, and updateTab looks up the same index in tabButtons, so
     * tabButtons must be built in this order.
     */
    /**
     * Same five labels, in the same order, as the tab buttons built in the constructor, so
     * position i matches tab number i + 1.
     */
    private static final String[] categoryNames = new String[]{"工参管理", "log管理", "地图管理", "测量量", "站点拓扑专题检查"};
    /**
     * SPEED_STEPS holds the playback multipliers that cycleSpeed steps through; the default
     * playbackSpeed of 4 is the second entry, so the first tap moves to 16.
     */
    private static final long[] SPEED_STEPS = new long[]{1L, 4L, 16L, 60L, 120L, 240L};
    /**
     * Holds "5G", "4G" or an empty string, as set by refreshNetworkMode; it is empty when the
     * serving cell is neither NR nor LTE.
     */
    private String lastNetType = "";
    private final CardSeries series = new CardSeries();
    // 切卡时要换上的另一张卡的记录
    /**
     * When non-null, refreshPlaybackInfo names its slotLabel in the hint and shows cardLabel with
     * it; when null, cardLabel is emptied and hidden.
     */
    private CellSnapshot3 cardInfo;
    // UI
    /**
     * Root of the overlay. Children draw in the order they are added: base map at index 0, then
     * mapView, topBar, bottomCardView, anchorView, contentRow and footerLayout, so later views
     * cover earlier ones.
     */
    final FrameLayout chipFrame;
    // 底图控制器（鉴权、底图切换等）
    SentinelMapController baseMap;
    final MapView mapView;
    private LinearLayout topBar;
    private View titleRow;
    private View summaryRow;
    private final TextView cellSummary;
    private UiFactory.Flow container;
    private LinearLayout bottomCardView;
    private TextView fullScreenButton;
    private FrameLayout.LayoutParams bottomParams;
    ScrollView scrollView;
    private View anchorView;
    TextView infoLabel;
    private final TextView hintLabel;
    /**
     * Holds the same-site cell chips that refreshChips rebuilds; its visibility is also part of
     * the no-rebuild check.
     */
    private final UiFactory.Flow chipFlow;
    /**
     * Only changed through setFullScreen, which skips applyFullScreen when the value does not
     * change.
     */
    boolean fullScreen;
    /** Set by initOnce once the bar layout has been applied for the first show. */
    private boolean layoutApplied;
    private TextView mapButton;
    private TextView gridButton;
    private TextView cellShapeButton;
    private TextView neighborButton;
    private TextView mainNeighborButton;
    private TextView tacButton;
    private TextView themeButton;
    private TextView coverageButton;
    TextView simulateImportButton;
    private TextView rsrpButton;
    private TextView sinrButton;
    private LinearLayout cardRow;
    private LinearLayout cardList;
    ChartView chartView;
    private TextView startButton;
    private TextView pauseButton;
    private TextView stopButton;
    /**
     * One-based number of the open tab group, from 1 to 5, or 0 before any tab is chosen; choosing
     * the open tab again goes to resetState instead.
     */
    private int selectedIndex;
    private TextView[] tabButtons;
    private TextView[] legendLabels;
    /**
     * tabGroups[i] lists the views that selectTab moves into container when tab i + 1 is opened.
     */
    private View[][] tabGroups;
    private boolean hasPending;
    /**
    * Cleared to false whenever a record is loaded or the card is switched.
    */
    boolean isPlaying;
    /**
    * Reset to 0 together with the progress bar each time another record is shown.
    */
    /**
     * Playback position as a time offset from the track's startTime, in the same units as
     * CellSnapshot2.time; seekTo keeps it within 0..playbackDuration() when the duration is positive.
     */
    /**
     * Formatted by formatDuration as milliseconds; for example, 125000 shows as 02:05 in the
     * playback progress text.
     */
    /**
     * Milliseconds since the replay record's startMillis, not an absolute time; syncPlayback adds
     * startMillis to get the position.
     */
    long distanceDone;
    /**
     * Shown as a multiplier on speedButton, so the default reads ×4.
     */
    long playbackSpeed = 4L;
    /**
     * Read by refreshRecordingStatus to style askNameToggle and to add a note to the idle status
     * text.
     */
    boolean askNameOnSave;
    String cardName = "";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    /**
     * Bound to the main looper so that hideRunnable and other posted work run on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout headerRow;
    private LinearLayout contentRow;
    private LinearLayout bottomBar2;
    TextView askNameToggle;
    private TextView cardLabel;
    private TextView exitPlaybackButton;
    private TextView customNameLabel;
    private TextView hintBadge;
    private TextView cellView;
    private TextView speedButton;
    private SeekBar seekBar;
    private LinearLayout footerLayout;
    private FrameLayout.LayoutParams footerParams;
    private TextView button5G;
    private TextView button4G;
    /**
     * When false (and exporting is false), the no-selection hint tells the user to enable 4G/5G in
     * map management.
     */
    private boolean has4G;
    /**
     * Read only in describeCell, where a true value suppresses the hint about ticking 4G/5G.
     */
    private boolean exporting;
    private TextView followButton;
    /**
     * Key of the selection last shown by refreshInfo ("me", "site:…" or "cell:…"); it is null when
     * nothing is selected, so the next selection always counts as new and scrolls the panel to the
     * top.
     */
    String lastKey;
    /**
     * -1 means no issue tab is waiting; otherwise it is the tab asked for while a topology check
     * runs.
     */
    int pendingTab = -1;
    /**
     * Starts at Integer.MIN_VALUE, which differs from the 0 that cardKey returns for a missing
     * reading.
     */
    /**
     * Integer.MIN_VALUE marks that no key has been recorded; checkTopology resets it to this value
     * before starting a run.
     */
    int lastKeyHash = Integer.MIN_VALUE;
    final Context context;
    final RecorderControl controller;
    /**
     * Starts empty; openBaseMapIfNeeded sets it to a note saying the grid was turned on because no
     * base map is configured.
     */
    private String keyHint = "";
    private String customName;
    // 异常检查引擎
    /**
     * Source of the per-type issue lists and counters read by showIssueDialog; nothing is shown
     * while it is null.
     */
    /**
    * Null until check results exist; exportCsv reports "还没有核查结果" in that case.
    */
    CellSampleBuffer checkEngine;
    /**
     * Result holders of the last topology check; both are set to null at the start of each new
     * run.
     */
    ActiveSession checkedTopology;
    /** 拓扑检查状态 */
    /**
     * True while a topology check runs; checkTopology then only stores the requested tab instead
     * of starting a second check.
     */
    boolean checking;
    List cachedItems;
    /**
    * Runs on mainHandler; both record-changing paths remove it before showing a record, so no
    * queued tick runs against the new one.
    */
    /**
     * When seekTo pauses playback it removes any pending post of this runnable from mainHandler.
     */
    /**
    * Kept as a single instance because removeCallbacks only cancels posts of this same Runnable
    * object.
    */
    /**
     * Posted by togglePlayback to start playback and removed when playback pauses.
     */
    private final Runnable hideRunnable = new ProgressTicker(this);
    private TextView infoText1;
    // ==================== 邻区底盘 ====================
    private String currentFileName;
    private TextView infoText2;

    /**
     * Builds the whole view tree at once. buildControls and buildInfoPanel are called before
     * contentRow, footerLayout and footerParams are read, because nothing earlier in the
     * constructor assigns those fields.
     */
    public CellInfoPanel(Context context, RecorderControl recorderControl)
    {
        this.context = context;
        this.controller = recorderControl;
        this.chipFrame = new FrameLayout(context);
        this.chipFrame.setBackgroundColor(UiFactory.BG_DARKEST);
        // 8 is View.GONE, so the overlay stays hidden until some other code shows it.
        this.chipFrame.setVisibility(8);
        this.baseMap = SentinelMapController.create(context);
        // create can return null; every later use of baseMap checks for null, and
        // switchBaseMapLayer shows a message instead of switching.
        if (this.baseMap != null) {
            // Index 0 keeps the base map beneath the MapView layer that is added next.
            this.chipFrame.addView(this.baseMap.getMapView(), 0, new FrameLayout.LayoutParams(-1, -1));
        }

        this.mapView = new MapView(context);
        // With no base map, the MapView draws its own grid background so the area is not left
        // blank.
        this.mapView.setGridBackground(this.baseMap == null);
        this.chipFrame.addView(this.mapView, new FrameLayout.LayoutParams(-1, -1));
        // The listener objects hold this panel, so bounds, location, scan and signal-query events
        // call back into it.
        this.mapView.setBoundsListener(new BoundsForwarder(this));
        if (this.baseMap != null) {
            this.baseMap.setCallback(new LocationListenerAdapter(this));
        }

        this.mapView.setScanCallback(new ScanResultCallback(this));
        this.mapView.setSignalQueryListener(new SignalQueryRunnable(this, context));
        this.topBar = UiFactory.createVerticalLayout(context);
        this.topBar.setBackgroundColor(UiFactory.OVERLAY_COLOR);
        // The same 8dp value is used for the left and right padding; the top is 8dp and the bottom
        // 6dp.
        int padding = UiFactory.dp(8.0F);
        this.topBar.setPadding(padding, UiFactory.dp(8.0F), padding, UiFactory.dp(6.0F));
        this.titleRow = UiFactory.createRow(context);
        TextView title = UiFactory.createText(context, "地理化视图", 14.0F, UiFactory.TEXT_PRIMARY);
        title.setTypeface(Typeface.DEFAULT, 1);
        ((ViewGroup)this.titleRow).addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
        ((ViewGroup)this.titleRow).addView(this.makeButton("回到概览", UiFactory.TEXT_PRIMARY, new StartTaskRunnable(this, recorderControl)));
        this.topBar.addView((View)this.titleRow);
        this.summaryRow = UiFactory.createRow(context);
        ((LinearLayout)this.summaryRow).setGravity(48);
        this.cellSummary = UiFactory.createText(context, "", 10.0F, UiFactory.TEXT_SECONDARY);
        this.cellSummary.setLineSpacing((float)UiFactory.dp(1.0F), 1.0F);
        ((ViewGroup)this.summaryRow).addView(this.cellSummary, new LinearLayout.LayoutParams(0, -2, 1.0F));
        ((ViewGroup)this.summaryRow).addView(UiFactory.createIconButton(context, new MapStatusToastRunnable(this, context)));
        ViewGroup.MarginLayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.setMargins(0, UiFactory.dp(5.0F), 0, 0);
        this.topBar.addView((View)this.summaryRow, summaryParams);
        UiFactory.Flow tabFlow = UiFactory.createFlow(context);
        tabFlow.setPadding(0, UiFactory.dp(6.0F), 0, 0);
        this.container = UiFactory.createFlow(context);
        this.container.setPadding(0, UiFactory.dp(5.0F), 0, 0);
        // Hidden until selectTab fills it with a tab's group and makes it visible.
        this.container.setVisibility(8);
        TextView importButton = this.makeButton("导入工参", UiFactory.ACCENT, new UpdateTask(this, recorderControl));
        TextView templateButton = this.makeButton("工参模板", UiFactory.TEXT_PRIMARY, new CallbackRunnable(this, recorderControl));
        TextView exportButton = this.makeButton("工参导出", UiFactory.ACCENT, new RefreshTask6(this, recorderControl));
        TextView infoButton = this.makeButton("工参信息", UiFactory.GOOD, new RefreshTask7(this));
        TextView simulatedImportButton = this.makeButton("模拟工参导入", UiFactory.SHADE, new StartTask(this));
        boolean satelliteShown;
        // The map button's label names the mode it would switch to, so it is chosen from the
        // current satellite state.
        if (this.baseMap != null && this.baseMap.isSatelliteEnabled()) {
            satelliteShown = true;
        } else {
            satelliteShown = false;
        }

        this.mapButton = this.createToggleButton(satelliteShown?"看地图":"看卫星", UiFactory.WARN, satelliteShown, new RetryBaseMapTask(this));
        this.gridButton = this.createToggleButton("经纬网", UiFactory.GOOD, this.mapView.isGridShown(), new ReloadTask(this));
        this.cellShapeButton = this.createToggleButton("小区扇形", UiFactory.SHADE, this.mapView.isSectorShown(), new RestartTask(this));
        this.neighborButton = this.createToggleButton("邻区连线", UiFactory.ACCENT, this.mapView.isNeighborLinesShown(), new RefreshRunnable4(this));
        this.mainNeighborButton = this.createToggleButton("主小区连线", UiFactory.GOOD, this.mapView.isServingLinesShown(), new DiagRefreshRunnable(this));
        this.tacButton = this.createToggleButton("TAC热力", UiFactory.SHADE, this.mapView.isTacShown(), new TacHeatToggleAction(this));
        // The 4G and 5G buttons are plain buttons; applyLayerSelection reads their selected state
        // and refreshNetworkMode sets it.
        this.button4G = this.createPlainButton("4G", new CallbackRunnable3(this));
        this.button5G = this.createPlainButton("5G", new UiRefreshRunnable(this));
        this.followButton = this.createToggleButton("跟随", UiFactory.GOOD, this.mapView.isFollowEnabled(), new ToggleRunnable(this));
        this.themeButton = this.createToggleButton(ThemeManager.getThemeName(), UiFactory.SHADE, ThemeManager.isDarkTheme(), new TaskRunnable(this, recorderControl));
        // Styled as a pill (a radius of 999 rounds the ends fully) but built as plain text with a
        // click listener, not through createToggleButton.
        this.coverageButton = UiFactory.createText(context, "覆盖区间", 11.5F, UiFactory.TEXT_SECONDARY);
        this.coverageButton.setPadding(UiFactory.dp(7.0F), UiFactory.dp(6.0F), UiFactory.dp(7.0F), UiFactory.dp(6.0F));
        this.coverageButton.setTextColor(UiFactory.TEXT_SECONDARY);
        this.coverageButton.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999.0F));
        this.coverageButton.setOnClickListener(new SignalClickListener(this, context));
        this.simulateImportButton = this.createToggleButton("模拟工参", UiFactory.SHADE, CollectManager.isShowEnabled(context), new ToggleSimulatorVisibility(this, context));
        this.rsrpButton = this.createToggleButton("RSRP", UiFactory.BAD, DiagPointSwitch.rsrpEnabled, new BackgroundTask(this));
        this.sinrButton = this.createMetricButton("SINR", UiFactory.ACCENT, new DelayedRefreshTask(this));
        TextView dataExportButton = this.makeButton("数据导出", UiFactory.ACCENT, new ExportImportDialogRunnable(this));
        TextView dataImportButton = this.makeButton("数据导入", UiFactory.ACCENT, new RefreshTask(this));
        TextView mergeLogButton = this.makeButton("合并 log", UiFactory.ACCENT, new DelegatingRunnable(this));
        TextView uploadLogButton = this.makeButton("上传运行日志", UiFactory.ACCENT, new LogUploadTask(this, context));
        // Five anomaly-type labels, each built with its own index 0 to 4; they make up the group
        // for tab 5.
        TextView[] labels = new TextView[]{this.createTabView(0), this.createTabView(1), this.createTabView(2), this.createTabView(3), this.createTabView(4)};
        this.legendLabels = labels;
        // The numbers 1 to 5 are the one-based tab values that selectTab takes and turns into
        // tabGroups[tab - 1].
        this.tabButtons = new TextView[]{this.createTabButton("工参管理", 1), this.createTabButton("log管理", 2), this.createTabButton("地图管理", 3), this.createTabButton("测量量", 4), this.createTabButton("站点拓扑专题检查", 5)};
        // The group order must match the tab order above, because selectTab looks groups up by tab
        // position.
        View[][] groups = new View[][]{{importButton, simulatedImportButton, templateButton, exportButton, infoButton}, {dataExportButton, dataImportButton, mergeLogButton, uploadLogButton}, {this.mapButton, this.gridButton, this.cellShapeButton, this.neighborButton, this.mainNeighborButton, this.tacButton, this.followButton, this.button4G, this.button5G, this.themeButton, this.coverageButton, this.simulateImportButton}, {this.rsrpButton, this.sinrButton}, {this.legendLabels[0], this.legendLabels[1], this.legendLabels[2], this.legendLabels[3], this.legendLabels[4]}};
        this.tabGroups = groups;
        TextView[] tabs = this.tabButtons;
        int count = tabs.length;

        int index;
        for(index = 0; index < count; ++index) {
            TextView tab = tabs[index];
            tabFlow.addView(tab);
        }

        // All tabs start drawn as unselected, matching selectedIndex 0.
        for(index = 0; index < this.tabButtons.length; ++index) {
            this.updateTab(index, false);
        }

        this.topBar.addView(tabFlow);
        this.topBar.addView(this.container);
        this.cardRow = UiFactory.createRow(context);
        this.cardRow.setPadding(0, UiFactory.dp(6.0F), 0, 0);
        this.cardList = UiFactory.createRow(context);
        this.cardRow.addView(this.cardList);
        this.topBar.addView(this.cardRow);
        this.chartView = new ChartView(context);
        this.chartView.setOnClickListener(new ChartZoomClickListener2(this));
        ViewGroup.MarginLayoutParams chartParams = new LinearLayout.LayoutParams(-1, -2);
        chartParams.setMargins(0, UiFactory.dp(8.0F), 0, 0);
        this.topBar.addView(this.chartView, chartParams);
        // Pinned to the top (48) with wrap-content height, so the top bar grows as the container
        // and chart fill.
        this.chipFrame.addView(this.topBar, new FrameLayout.LayoutParams(-1, -2, 48));
        this.bottomCardView = UiFactory.createVerticalLayout(context);
        this.bottomCardView.addView(this.createActionButton("我的位置", UiFactory.GOOD, new MyLocationAction(this)), this.createLayoutParams(true));
        this.bottomCardView.addView(this.createActionButton("服务小区", UiFactory.GOOD, new ServingCellAction(this)), this.createLayoutParams(true));
        this.bottomCardView.addView(this.createActionButton("放大", UiFactory.ACCENT, new ZoomInRunnable(this)), this.createLayoutParams(true));
        this.bottomCardView.addView(this.createActionButton("缩小", UiFactory.ACCENT, new ZoomTask(this)), this.createLayoutParams(true));
        this.fullScreenButton = this.createActionButton("全屏", UiFactory.SHADE, new ToggleTask(this));
        this.bottomCardView.addView(this.fullScreenButton, this.createLayoutParams(false));
        // 8388661 is Gravity.TOP | Gravity.END; the action column sits 140dp from the top and 8dp
        // from the end edge.
        this.bottomParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
        this.bottomParams.topMargin = UiFactory.dp(140.0F);
        this.bottomParams.rightMargin = UiFactory.dp(8.0F);
        this.chipFrame.addView(this.bottomCardView, this.bottomParams);
        LinearLayout infoLayout = UiFactory.createVerticalLayout(context);
        infoLayout.setBackgroundColor(UiFactory.OVERLAY_COLOR);
        padding = UiFactory.dp(10.0F);
        infoLayout.setPadding(padding, padding, padding, padding);
        this.infoLabel = UiFactory.createText(context, "↓ 下面还有内容，可上下滑动", 10.0F, UiFactory.TEXT_SECONDARY);
        this.infoLabel.setPadding(0, 0, 0, UiFactory.dp(4.0F));
        this.infoLabel.setVisibility(8);
        infoLayout.addView(this.infoLabel);
        this.hintLabel = UiFactory.createText(context, "", 11.0F, UiFactory.TEXT_PRIMARY);
        this.hintLabel.setLineSpacing((float)UiFactory.dp(2.0F), 1.0F);
        infoLayout.addView(this.hintLabel);
        this.chipFlow = UiFactory.createFlow(context);
        this.chipFlow.setPadding(0, UiFactory.dp(7.0F), 0, 0);
        this.chipFlow.setVisibility(8);
        infoLayout.addView(this.chipFlow);
        // anchorView and scrollView refer to the same ScrollView, which starts hidden.
        this.anchorView = this.scrollView = new ScrollView(context);
        this.anchorView.setBackgroundColor(UiFactory.OVERLAY_COLOR);
        this.anchorView.setVisibility(8);
        ((ScrollView)this.anchorView).addView(infoLayout, new ViewGroup.LayoutParams(-1, -2));
        this.anchorView.getViewTreeObserver().addOnScrollChangedListener(new ScrollHideListener(this, infoLayout, (ScrollView)this.anchorView));
        // the info panel may take at most half of the screen height
        final int maxScrollHeight = Math.round((float)context.getResources().getDisplayMetrics().heightPixels * 0.5F);
        // 80 is Gravity.BOTTOM, so the scrolling info panel sits at the bottom of the overlay.
        this.chipFrame.addView(this.anchorView, new FrameLayout.LayoutParams(-1, -2, 80));
        this.buildControls();
        this.chipFrame.addView(this.bottomBar2, new FrameLayout.LayoutParams(-1, -2, 80));
        this.buildFooter();
        this.footerLayout.setVisibility(8);
        this.chipFrame.addView(this.footerLayout, this.footerParams);
        this.topBar.addOnLayoutChangeListener(new LayoutChangeListener(this));
        this.chipFrame.addOnLayoutChangeListener(new LayoutChangeListener(this));
        infoLayout.addOnLayoutChangeListener(new ScrollHeightLayoutListener(this, maxScrollHeight, (ScrollView)this.anchorView));
    }

    // Moves the replay cursor to the last point at or before the current playback position.
    final void syncPlayback() {
        MapView map = this.mapView;
        if (map != null && map.hasReplay()) {
            CellSnapshot3 record = this.mapView.getReplay();
            // The loop below assumes cells are in ascending timestampMs order: it stops at the
            // first point later than position. For example, with points at start+0, start+5000 and
            // start+9000 and an offset of 6000, indexes 0 and 1 pass, index 2 stops the loop, and
            // lastIndex is 1. If even the first point is later, lastIndex stays 0.
            long position = record.startMillis + this.distanceDone;
            int pointIndex = 0;
            int lastIndex = 0;

            while(pointIndex < record.cells.size()) {
                CellSnapshot2 point = (CellSnapshot2)record.cells.get(pointIndex);
                if (point.timestampMs > position) {
                    break;
                }

                lastIndex = pointIndex;
                ++pointIndex;
            }

            this.mapView.setReplayIndex(lastIndex);
            int progress = 0;
            // Progress is in thousandths of the duration; a zero duration keeps it at 0 and avoids
            // dividing by zero. For example, an offset of 6000 with a duration of 9000 gives
            // round(666.67) = 667.
            if (this.replayTotalTime() > 0L) {
                progress = (int)Math.round((double)this.distanceDone * 1000.0 / (double)this.replayTotalTime());
            }

            // The replay index is set before these refreshes so the progress, playback info and
            // info panel all read the new point.
            this.setProgressValue(progress);
            this.refreshPlaybackInfo();
            this.refreshInfoPanel();
        }

    }

    /**
     * tab is one-based, from 1 to 5, as given to createTabButton.
     */
    final void selectTab(int tab) {
        if (this.selectedIndex == tab) {
            this.resetTabs();
        } else {
            this.selectedIndex = tab;
            // The previous group's views are removed first because a View with a parent cannot be
            // added to another layout; switching away and back re-adds the same view objects.
            this.container.removeAllViews();

            for(View view : this.tabGroups[tab - 1]) {
                this.container.addView(view);
            }

            this.container.setVisibility(0);

            for(int index = 0; index < this.tabButtons.length; ++index) {
                this.updateTab(index, index == tab - 1);
            }

            // Opening tab 5 starts a topology check at once when engineering parameters have been
            // imported; with no import it only opens the group.
            if (tab == 5) {
                ActiveSession imported = CellStatsManager.getInstance().siteTable;
                if (imported != null && !imported.isEmpty()) {
                    this.startTopologyCheck(imported);
                }
            }

            // Runs last because the container's contents, and so the top bar's height, have just
            // changed.
            this.updateLayoutMargins();
        }

    }

    final void applyLayerSelection() {
        // A missing button counts as unselected, so a null 4G or 5G button passes false to
        // setRatFilter.
        this.has4G = this.button4G != null && this.button4G.isSelected();
        this.exporting = this.button5G != null && this.button5G.isSelected();
        this.mapView.setRatFilter(this.has4G, this.exporting);
        this.refreshContent();
    }

    final void togglePlayback() {
        MapView map = this.mapView;
        // Does nothing without a loaded replay. Otherwise a playing replay pauses; a record with
        // zero duration (one point) only shows a message; any other record starts playing.
        if (map != null && map.hasReplay()) {
            if (this.isPlaying) {
                this.isPlaying = false;
                this.mainHandler.removeCallbacks(this.hideRunnable);
                this.refreshPlaybackInfo();
            } else if (this.replayTotalTime() <= 0L) {
                this.showToast("这条记录只有一个点，没有可播放的时间跨度");
            } else {
                // If the offset is already at or past the end, it is reset to 0 and synced first,
                // so pressing play after playback finishes starts again from the beginning.
                if (this.distanceDone >= this.replayTotalTime()) {
                    this.distanceDone = 0L;
                    this.syncPlayback();
                }

                this.isPlaying = true;
                // Pending ticks are removed before posting, so only one chain of hideRunnable is
                // ever queued.
                this.mainHandler.removeCallbacks(this.hideRunnable);
                this.mainHandler.post(this.hideRunnable);
                this.refreshPlaybackInfo();
            }
        }
    }

    final void styleChip(TextView view, boolean selected, int color) {
        // -1 is opaque white (0xFFFFFFFF): a selected chip has white text on the given color, an
        // unselected one has secondary text on the panel color.
        view.setTextColor(selected?-1:UiFactory.TEXT_SECONDARY);
        view.setBackground(selected?UiFactory.solidRound(color, 999.0F):UiFactory.solidRound(UiFactory.PANEL_COLOR, 999.0F));
    }

    final void refreshChart() {
        // Signal labels are refreshed first, then the chart if it exists, then the content views.
        this.refreshSignalLabels();
        if (this.chartView != null) {
            this.chartView.refresh();
        }

        this.refreshContent();
    }

    final void switchBaseMapLayer() {
        SentinelMapController map = this.baseMap;
        if (map == null) {
            // With no base map, the message shows whether an API key is present: a valid key means
            // the map failed to start and the grid is used, otherwise the base map is not enabled.
            this.showToast(SentinelMapController.hasValidApiKey(this.context)?"底图初始化失败，已退回经纬网格":"底图未启用：把高德 Key 写入 amap.key 后重新出包");
        } else {
            map.toggleSatellite();
            this.refreshContent();
        }

    }

    private void showRecordNameDialog() {
        final Dialog dialog = new Dialog(this.context);
        // 1 is Window.FEATURE_NO_TITLE; it is set here before showInDialog adds the content.
        dialog.requestWindowFeature(1);
        LinearLayout layout = UiFactory.createVerticalLayout(this.context);
        layout.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16.0F));
        int padding = UiFactory.dp(14.0F);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = UiFactory.createText(this.context, "这次记录叫什么", 15.0F, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        layout.addView(title);
        TextView description = UiFactory.createText(this.context, "这份记录文件用这个名字（落盘的就是采集数据 samples_*.csv）。留空或用默认值 = 按时间自动命名；名字后面仍会带上时间戳。", 10.5F, UiFactory.TEXT_SECONDARY);
        description.setLineSpacing((float)UiFactory.dp(1.0F), 1.0F);
        description.setPadding(0, UiFactory.dp(6.0F), 0, UiFactory.dp(8.0F));
        layout.addView(description);
        final EditText nameInput = UiFactory.createInput(this.context, "记录名字", 1);
        // The default name joins "geolog" with the current time stamp; with select-all-on-focus,
        // typing replaces the whole default.
        nameInput.setText(FileNameUtil.joinName("geolog", FileNameUtil.formatTimestamp(System.currentTimeMillis())));
        nameInput.setSelectAllOnFocus(true);
        layout.addView(nameInput);
        LinearLayout buttonRow = UiFactory.createRow(this.context);
        buttonRow.setPadding(0, UiFactory.dp(10.0F), 0, 0);
        // InputConfirmRunnable gets the input and the dialog, so the confirm handler reads the
        // typed name and closes the dialog itself.
        buttonRow.addView(this.makeButton("● 开始记录", UiFactory.GOOD, new InputConfirmRunnable(this, nameInput, dialog)));
        TextView cancelButton = this.makeButton("取消", UiFactory.TEXT_SECONDARY, new DialogDismissAction(this, dialog));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-2, -2);
        cancelParams.leftMargin = UiFactory.dp(8.0F);
        buttonRow.addView(cancelButton, cancelParams);
        layout.addView(buttonRow);
        this.addCloseButton(layout, dialog);
        this.showInDialog(dialog, layout);
    }

    private TextView createTabView(int index) {
        // index runs from 0 to 4 into RecordTables.ANOMALY_TYPE_LABELS, and the click listener
        // carries the same index.
        TextView view = UiFactory.createText(this.context, RecordTables.ANOMALY_TYPE_LABELS[index], 11.5F, UiFactory.TEXT_PRIMARY);
        view.setPadding(UiFactory.dp(9.0F), UiFactory.dp(6.0F), UiFactory.dp(9.0F), UiFactory.dp(6.0F));
        view.setOnClickListener(new PositionClickListener(this, index));
        return view;
    }

    // Preselects the 4G or 5G layer from the radio type of the current serving cell.
    private void refreshNetworkMode() {
        // Nothing changes when there is no current cell or either layer button is missing.
        CellSnapshot cell = CellStatsManager.getInstance().getCurrentCell();
        if (cell != null) {
            if (this.button4G != null && this.button5G != null) {
                boolean is5G;
                // 5G wins when nrActive is set, even if rat is "LTE"; for example, rat "LTE" with
                // nrActive true selects 5G, clears 4G and sets lastNetType to "5G".
                if (cell.hasNr || "NR".equals(cell.servingCellName)) {
                    is5G = true;
                } else {
                    is5G = false;
                }

                boolean is4G = !is5G && "LTE".equals(cell.servingCellName);
                // For any other radio type, only lastNetType is cleared; the buttons keep their
                // state and applyLayerSelection is not called.
                if (!is5G && !is4G) {
                    this.lastNetType = "";
                } else {
                    this.setLabelSelected(this.button5G, is5G, UiFactory.ACCENT, (String)null);
                    this.setLabelSelected(this.button4G, is4G, UiFactory.ACCENT, (String)null);
                    this.lastNetType = is5G?"5G":"4G";
                    this.applyLayerSelection();
                }
            }

        }
    }

    final void checkTopology(int tab) {
        // The guards run in order: no imported parameters, no serving cells, a check already
        // running; only after these does it reuse a cached result or start a new check.
        ActiveSession imported = CellStatsManager.getInstance().siteTable;
        if (imported != null && !imported.isEmpty()) {
            if (this.currentCells().isEmpty()) {
                this.showToast("还没有主占用小区：" + CellStatsManager.getInstance().buildTopUsageSummary() + "（拓扑检查围绕主占用小区）");
            } else if (this.checking) {
                this.pendingTab = tab;
                this.showToast("正在核查，算完会自动打开（结果也会标在按钮上）");
            } else {
                // A new check starts when there is no engine or the cached result does not belong
                // to this import. If it is still running afterwards, the tab stays in pendingTab;
                // if it finished at once, pendingTab is cleared and the dialog opens directly.
                if (this.checkEngine == null || !this.hasCachedCheck(imported)) {
                    this.pendingTab = tab;
                    this.startTopologyCheck(imported);
                    if (this.checking) {
                        this.showToast("正在核查，算完会自动打开（结果也会标在按钮上）");
                        return;
                    }

                    this.pendingTab = -1;
                }

                this.showIssueDialog(tab);
            }
        } else {
            this.showToast("先导入工参：点「工参管理」→「导入工参」");
        }

    }

    private boolean hasCachedCheck(ActiveSession imported) {
        // The cache matches only the same ActiveSession object (reference equality), and only while
        // isCheckCurrent accepts it, so a newly imported object starts a fresh check even if its
        // content is the same.
        return this.checkEngine != null && this.checkedTopology == imported && this.isSameSelection(imported);
    }

    /**
     * Cleared together with checkEngine and checkedTopology when a new topology check starts.
     */
    List occupants;
    /**
     * Key of the card list that refreshCardList last built, from the selected index plus each
     * tracker's slotIndex and operatorName; an equal key lets the rebuild be skipped.
     */
    private String currentFingerprint;
    /**
     * Passed as the point limit to CardSeries.fillFromLists on every refresh, so the reused series
     * is filled with at most 300 points per curve.
     */
    private static final int MAX_CHART_POINTS = 300;

    /*
     * Builds the text shown for a tapped cell on the map, assembles the dialogs for exporting,
     * importing and merging log files, and starts the background work for topology checks and log
     * merges. describeCell chooses one of four outputs in a fixed order: a station summary,
     * serving-cell details, a hint when nothing is selected, or a field-by-field card for the selected
     * site. The dialogs share one pattern: a rounded vertical layout listing the files from
     * GeoLogRecorder.listLogs, with click listeners that receive this panel, all wrapped by
     * showInDialog. checkTopology and mergeLogFiles hand their inputs to worker threads. The checking,
     * checkEngine, checkedTopology, occupants and lastKeyHash fields hold the state of the current
     * topology check, and checkTopology clears them before each run.
     */
    /**
     * Shared state for the methods below: the context builds every view and dialog, and mapView
     * supplies the current selection and map mode.
     */

    /**
     * The first matching case wins: a station title with a non-empty session, then serving-cell
     * mode, then the no-selection hints, and finally the detail card for mapView's selected site.
     */
    private String describeCell(ActiveSession session) {
        CellStatsManager state = CellStatsManager.getInstance();
        CellSnapshot currentCell = state.getCurrentCell();
        SiteInfo selectedSite = this.mapView.getSelectedSite();
        String displayTitle = this.mapView.getSelectedStationTitle();
        // The station summary needs both a title and a session with data; with an empty session
        // the code falls through to the later cases even if a title exists.
        if (displayTitle != null && session != null && !session.isEmpty()) {
            return buildStationInfo(session, displayTitle);
        }
        if (this.mapView.isServingCellMode()) {
            return buildCellDetails(currentCell);
        }
        StringBuilder sb = new StringBuilder();
        // With no selected site, the text depends only on whether cells have been imported. An
        // empty or null session gets the introductory list of map features.
        if (selectedSite == null) {
            if (session != null && !session.isEmpty()) {
                if (!this.has4G && !this.exporting) {
                    sb.append("工参已导入，但 4G/5G 都还没勾选，地图上只有当前服务小区。\n");
                    sb.append("点上方「地图管理」→「4G」「5G」把要看的制式勾上。\n");
                    sb.append("拖动平移、双指缩放；点小区扇形看它的工参详情。");
                } else {
                    sb.append("点地图上的小区扇形可查看工参详情。拖动平移，双指缩放。");
                }
                return sb.toString();
            }
            return sb
                    .append("地图上还没有基站。导入工参之后：\n")
                    .append("· 每个小区按方位角画成扇形，颜色跟着实测 RSRP 变\n")
                    .append("· 服务小区会从手机位置拉一条虚线过去，标出距离与方位\n")
                    .append("· 走过的轨迹按当时的 RSRP 着色 —— 走到哪信号掉，一眼看得出\n")
                    .append("· 点任意小区扇形，看它的工参详情")
                    .toString();
        }
        int currentSector;
        SiteResult servingSite;
        // With no session, a new SiteResult is used, so the serving-site comparison below runs
        // against an empty result.
        if (session == null) {
            servingSite = new SiteResult();
        } else {
            servingSite = session.siteFor(currentCell);
        }
        // Reference comparison (==), not equals. A value of 1 marks the selected site as the
        // serving cell, which adds the marker after the key and enables the measured RSRP line
        // further down.
        if (servingSite.hasSite() && servingSite.site == selectedSite) {
            currentSector = 1;
        } else {
            currentSector = 0;
        }
        sb.append(formatLine("站号-小区号",
                selectedSite.key() + (currentSector != 0 ? "　◀ 当前服务小区" : "")));
        sb.append(formatLine("小区名称", selectedSite.suffix));
        // mobileCountryCode is shown only when positive, but mobileNetworkCode only needs to be
        // zero or more. A site with both values 0 prints "— / 0" for the last two fields.
        sb.append(formatLine("制式 / 频段 / 频点 / PCI",
                orDash(selectedSite.name) + " / " + orDash(selectedSite.type)
                        + " / " + (selectedSite.mobileCountryCode > 0 ? String.valueOf(selectedSite.mobileCountryCode) : "—")
                        + " / " + (selectedSite.mobileNetworkCode >= 0 ? String.valueOf(selectedSite.mobileNetworkCode) : "—")));
        sb.append(formatLine("带宽", bandwidthText(selectedSite)));
        sb.append(formatLine("经纬度（WGS-84）",
                CoordTransform.formatCoord(selectedSite.longitude) + ", " + CoordTransform.formatCoord(selectedSite.latitude)));
        sb.append(formatLine("方位角 / 下倾角 / 挂高",
                formatDegrees(selectedSite.downloadSpeed) + " / " + formatDegrees(selectedSite.uploadSpeed)
                        + " / " + formatMeters(selectedSite.latency)));
        // Rounded to whole metres, so a jitter of 512.6 prints "513 m". Zero or negative prints a
        // dash.
        sb.append(formatLine("覆盖半径",
                selectedSite.jitter > 0.0 ? Math.round(selectedSite.jitter) + " m" : "—"));
        // The station line appears only when primaryId is non-empty and more than one cell shares
        // it. A lone cell adds nothing.
        if (session != null && !selectedSite.primaryId.isEmpty()) {
            int neighborCount = session.sitesOf(selectedSite.primaryId).size();
            if (neighborCount > 1) {
                NameSummary names = session.nameSummary(selectedSite.primaryId);
                // The title falls back in order: resolveStationTitle, then the summary's name,
                // then session.siteName.
                String stationTitle = ActiveSession.cellNamePrefix(selectedSite.suffix, selectedSite.primaryId);
                if (stationTitle == null) {
                    stationTitle = names.name;
                    if (stationTitle == null) {
                        stationTitle = session.shortName(selectedSite.primaryId);
                    }
                }
                sb.append(formatLine("所在站点",
                        stationTitle + "　共 " + neighborCount + " 个小区"
                                + (names.nameCount > 1 ? "、" + names.nameCount + " 个站名" : "")
                                + "（点站点中心原点看整站）"));
            }
        }
        if (!selectedSite.hasCoordinates()) {
            sb.append(formatLine("位置", "该条工参没有经纬度，无法在地图上定位"));
        }
        if (!selectedSite.provider.isEmpty()) {
            sb.append(formatLine("备注", selectedSite.provider));
        }
        // Measured RSRP is shown only for the serving cell. rsrp is preferred, and rsrpFallback is
        // used when rsrp is null.
        if (currentSector != 0 && currentCell != null) {
            Integer actualRsrp = currentCell.lteRsrp;
            if (actualRsrp == null) {
                actualRsrp = currentCell.nrSsRsrp;
            }
            sb.append(formatLine("实测 RSRP",
                    actualRsrp != null ? actualRsrp + " dBm" : "—"));
        }
        // With no recorder, a null location is passed on, and buildPhoneDistance gets the site
        // either way.
        GnssSink recorder = state.recorder;
        GnssSnapshot currentLocation = recorder == null ? null : recorder.getSnapshot();
        sb.append(buildPhoneDistance(selectedSite, currentLocation));
        return sb.toString();
    }

    /**
     * Null views are ignored. GONE is used rather than INVISIBLE so hidden views free their layout
     * space, and setVisibility is called only when the value actually changes.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        int nextVisibility;
        if (visible) {
            nextVisibility = View.VISIBLE;
        } else {
            nextVisibility = View.GONE;
        }
        if (view.getVisibility() != nextVisibility) {
            view.setVisibility(nextVisibility);
        }
    }

    /**
     * The toast is shown on the calling thread before the worker starts. The merge itself runs in
     * ResultPostTask, off the calling thread.
     */
    final void mergeLogFiles(List paths) {
        showToast("正在合并 " + paths.size() + " 份…");
        new Thread(new ResultPostTask(this, paths)).start();
    }

    /** 递归输出可见文字控件在屏幕上的位置与尺寸。 */
    final void logViewTree(View view, int depth) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // Only non-empty, visible text views that have been laid out (width > 0) are logged. A
            // view at 100,200 measuring 80x40 logs the center 140,220.
            if (text != null && text.length() > 0 && textView.getWidth() > 0
                    && textView.getVisibility() == View.VISIBLE) {
                int[] loc = new int[2];
                textView.getLocationOnScreen(loc);
                Log.i("SentinelMap", "BTN " + text + " @ " + loc[0] + "," + loc[1]
                        + " " + textView.getWidth() + "x" + textView.getHeight()
                        + " 中心 " + (loc[0] + textView.getWidth() / 2) + "," + (loc[1] + textView.getHeight() / 2));
            }
        }
        // Recurses into every child, so one call on a root view covers the whole subtree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                logViewTree(group.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * The content goes inside a ScrollView so long file lists can scroll. -1/-2 mean match parent
     * width and wrap content height.
     */
    private void showInDialog(Dialog dialog, View content) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content,
                new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scrollView);
        dialog.show();
        // Window changes are made after show(). getWindow can return null, hence the check.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the content's own rounded background show
            // through.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Width is the smaller of 92% of the screen and 460 dp. On a 1080 px screen, 92% gives
            // 993 px, which is used unless 460 dp converts to fewer pixels.
            window.setLayout(
                    Math.min((int) (context.getResources().getDisplayMetrics().widthPixels * 0.92F),
                            UiFactory.dp(460.0f)),
                    -2);
        }
    }

    /**
     * Does nothing without a mapView or once baseMap is set. Otherwise it enables the grid as a
     * reference when no base map is configured, and refreshes the stats labels in both cases.
     */
    private void openBaseMapIfNeeded() {
        if (this.mapView == null || this.baseMap != null) {
            return;
        }
        if (!this.mapView.isBaseMapConfigured()) {
            this.mapView.setGridEnabled(true);
            this.keyHint = "　· 未配底图，已自动打开经纬网作参照";
        }
        this.updateStatsLabels();
    }

    /**
     * exportMode changes the title, the wording of the count line and the presence of the browse
     * button, and it is passed to each row's listener to decide what a tap does.
     */
    final void showExportImportDialog(boolean exportMode) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout dialogLayout = UiFactory.createVerticalLayout(context);
        dialogLayout.setBackground(
                UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16.0f));
        int padding = UiFactory.dp(14.0f);
        dialogLayout.setPadding(padding, padding, padding, padding);

        TextView title = UiFactory.createText(context,
                exportMode ? "数据导出（选一条测试记录）" : "数据导入（选一条测试记录回放）", 15.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        dialogLayout.addView(title);

        dialogLayout.addView(UiFactory.createVerticalSpacer(context, 6.0f));

        File logDir = GeoLogRecorder.getRecordDir(context);
        TextView pathTip = UiFactory.createText(context,
                "默认路径：" + FileStore.getDisplayPath(logDir), 10.5f, UiFactory.TEXT_SECONDARY);
        dialogLayout.addView(pathTip);
        dialogLayout.addView(UiFactory.createVerticalSpacer(context, 8.0f));

        List<File> files = GeoLogRecorder.listRecordFiles(context);
        if (files.isEmpty()) {
            TextView empty = UiFactory.createText(context,
                    "这个目录里还没有测试数据。\n回地图点「开始记录」记一条；也可以用下面的「浏览其他位置…」从别处导入 CSV。",
                    12.0f, UiFactory.TEXT_SECONDARY);
            dialogLayout.addView(empty);
        } else {
            TextView countTip = UiFactory.createText(context,
                    "共 " + files.size() + " 条（按时间从新到旧，点一条即"
                            + (exportMode ? "分享" : "回放") + "）",
                    10.5f, UiFactory.TEXT_SECONDARY);
            dialogLayout.addView(countTip);
            dialogLayout.addView(UiFactory.createVerticalSpacer(context, 6.0f));

            for (int i = 0; i < files.size(); i++) {
                File file = (File) files.get(i);
                StringBuilder sb = new StringBuilder();
                sb.append(file.getName());
                long kb;
                // A failing length() shows 0 KB. Integer division also shows 0 for files under
                // 1024 bytes, e.g. 1500 bytes shows 1 KB.
                try {
                    kb = file.length() / 1024;
                } catch (Throwable t) {
                    kb = 0;
                }
                sb.append("\n").append(kb)
                        .append(" KB　")
                        .append(formatTime(file.lastModified()))
                        .append(file.getName().startsWith("geolog_") ? "　测试记录" : "　采集数据");
                TextView row = UiFactory.createText(context,
                        sb.toString(), 11.5f, UiFactory.TEXT_PRIMARY);
                int rowPadding = UiFactory.dp(10.0f);
                row.setPadding(rowPadding, UiFactory.dp(8.0f),
                        rowPadding, UiFactory.dp(8.0f));
                row.setBackground(UiFactory.roundedBox(
                        UiFactory.PANEL_COLOR, 16.0f, UiFactory.BORDER_COLOR, 0.5f));
                LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
                rowLayout.setMargins(0, 0, 0, UiFactory.dp(6.0f));
                // Each row's listener gets the dialog, the mode and its own file, so one tap
                // handles that file and can close the dialog.
                row.setOnClickListener(new ExportDialogListener(
                        this, dialog, exportMode, file));
                dialogLayout.addView(row, rowLayout);
                // A recorded sample file can also go out as a KML track, one placemark per PCI.
                if (exportMode && GeoLogRecorder.containsWord(file.getName(), "samples_")) {
                    TextView kml = UiFactory.createText(context, "↳ 转 KML 轨迹并分享", 11.5f, UiFactory.ACCENT);
                    kml.setPadding(rowPadding, UiFactory.dp(6.0f), rowPadding, UiFactory.dp(6.0f));
                    kml.setBackground(UiFactory.roundedBox(
                            UiFactory.PANEL_COLOR, 16.0f, UiFactory.ACCENT, 0.5f));
                    kml.setOnClickListener(v -> {
                        dialog.dismiss();
                        TrackKmlExporter.shareTrack(context, file);
                    });
                    dialogLayout.addView(kml, rowLayout);
                }
            }
        }

        dialogLayout.addView(UiFactory.createVerticalSpacer(context, 4.0f));
        // The browse entry is added only in import mode. Its listener receives the dialog.
        if (!exportMode) {
            TextView browse = UiFactory.createText(context,
                    "浏览其他位置…", 13.0f, UiFactory.ACCENT);
            browse.setGravity(Gravity.CENTER);
            browse.setPadding(0, UiFactory.dp(10.0f), 0,
                    UiFactory.dp(10.0f));
            browse.setBackground(UiFactory.roundedBox(
                    UiFactory.PANEL_COLOR, 999.0f, UiFactory.ACCENT, 0.7f));
            browse.setOnClickListener(new DialogDismissListener(this, dialog));
            dialogLayout.addView(browse,
                    new LinearLayout.LayoutParams(-1, -2));
        }
        addCloseButton(dialogLayout, dialog);
        showInDialog(dialog, dialogLayout);
    }

    /**
     * A cached result for this session only refreshes the legend. A run already in progress makes
     * the call a no-op. Otherwise inputs are captured here and the work goes to a thread.
     */
    private void startTopologyCheck(ActiveSession session) {
        if (hasCachedCheck(session)) {
            updateLegendText();
            return;
        }
        if (checking) {
            return;
        }
        // Cell keys, signal key, entry signature and time summary are read on the calling thread,
        // so the worker gets a fixed snapshot instead of reading CellStatsManager while it changes.
        List<String> entryKeys = currentCells();
        int signalKey = CellInfoPanel.cardKey(CellStatsManager.getInstance().getCurrentCell());
        String entrySignature = TrafficTracker.joinEntryKeys(entryKeys);
        String timeSummary = CellStatsManager.getInstance().buildTimeSummary();
        // checking is set before the thread starts, so a second call arriving meanwhile returns at
        // the check above. The previous results are cleared so they cannot be shown as current.
        checking = true;
        checkEngine = null;
        checkedTopology = null;
        occupants = null;
        lastKeyHash = Integer.MIN_VALUE;
        // The legend is refreshed after the reset, so it reflects the cleared state while the
        // check runs.
        updateLegendText();
        new Thread(new ReportBuilderRunnable(
                this, session, signalKey, entryKeys, timeSummary, entrySignature), "topo-check")
                .start();
    }

    /**
     * With no files, the dialog shows only the empty message and the close button and returns
     * early. Otherwise each row toggles its file in a shared selection that the merge button
     * reads.
     */
    final void showMergeLogDialog() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout dialogLayout = UiFactory.createVerticalLayout(context);
        dialogLayout.setBackground(
                UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16.0f));
        int padding = UiFactory.dp(14.0f);
        dialogLayout.setPadding(padding, padding, padding, padding);

        TextView title = UiFactory.createText(context,
                "合并 log（可多选）", 15.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        dialogLayout.addView(title);

        dialogLayout.addView(UiFactory.createVerticalSpacer(context, 6.0f));
        File logDir = GeoLogRecorder.getRecordDir(context);
        dialogLayout.addView(UiFactory.createText(context,
                "默认路径：" + FileStore.getDisplayPath(logDir), 10.5f, UiFactory.TEXT_SECONDARY));
        dialogLayout.addView(UiFactory.createVerticalSpacer(context, 8.0f));

        List<File> files = GeoLogRecorder.listRecordFiles(context);
        if (files.isEmpty()) {
            TextView empty = UiFactory.createText(context,
                    "这个目录里还没有测试数据。\n先回地图点「开始记录」记一条，或把别处的 CSV 放进这个目录再来。",
                    12.0f, UiFactory.TEXT_SECONDARY);
            dialogLayout.addView(empty);
            addCloseButton(dialogLayout, dialog);
            showInDialog(dialog, dialogLayout);
            return;
        }

        TextView countTip = UiFactory.createText(context,
                "共 " + files.size() + " 条（按时间从新到旧）—— 点一行切换选中。\n"
                        + "合并后按「时间升序」排成一条；同一时刻被两份都记到的并成一行。",
                10.5f, UiFactory.TEXT_SECONDARY);
        dialogLayout.addView(countTip);
        dialogLayout.addView(UiFactory.createVerticalSpacer(context, 6.0f));

        // LinkedHashSet keeps files in tap order and ignores duplicates. The toggle listeners and
        // the merge listener share this one set.
        LinkedHashSet<File> selectedFiles = new LinkedHashSet<>();
        // Created before the rows because every row's toggle listener receives it, so the button
        // text can follow the selection count.
        TextView mergeButton = UiFactory.createButton(context,
                "合并已选 0 条（至少两份）", 2);
        mergeButton.setGravity(Gravity.CENTER);
        UiFactory.styleChip(mergeButton, 2);

        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append(file.getName());
            long kb;
            try {
                kb = file.length() / 1024;
            } catch (Throwable t) {
                kb = 0;
            }
            sb.append("\n").append(kb)
                    .append(" KB　")
                    .append(formatTime(file.lastModified()))
                    .append(file.getName().startsWith("geolog_") ? "　测试记录" : "　采集数据");
            TextView row = UiFactory.createText(context,
                    sb.toString(), 11.5f, UiFactory.TEXT_PRIMARY);
            int rowPadding = UiFactory.dp(10.0f);
            row.setPadding(rowPadding, UiFactory.dp(8.0f),
                    rowPadding, UiFactory.dp(8.0f));
            // Every row starts in the unselected style. SelectionToggleListener receives the row
            // and the button, so it can change both on each tap.
            CellInfoPanel.applyTabStyle(row, false);
            row.setOnClickListener(new SelectionToggleListener(
                    this, selectedFiles, file, row, mergeButton));
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
            rowLayout.setMargins(0, 0, 0, UiFactory.dp(6.0f));
            dialogLayout.addView(row, rowLayout);
        }

        dialogLayout.addView(UiFactory.createVerticalSpacer(context, 4.0f));
        // Gets the same set the rows edit, so it sees whatever was selected when the button is
        // tapped.
        mergeButton.setOnClickListener(new MergeSelectionListener(
                this, selectedFiles, dialog));
        dialogLayout.addView(mergeButton,
                new LinearLayout.LayoutParams(-1, -2));
        addCloseButton(dialogLayout, dialog);
        showInDialog(dialog, dialogLayout);
    }

    /**
     * The layoutApplied flag is set before applyFullScreen runs, so repeated calls apply it only
     * once.
     */
    private void initOnce() {
        if (layoutApplied) {
            return;
        }
        layoutApplied = true;
        applyFullScreen();
    }

    /*
     * Holds the cell-info panel's playback and UI state and builds its pop-up dialogs and a CSV
     * export. showMergeResult and showOverlapDialog each build a rounded card of text rows and buttons
     * and show it in a no-title Dialog. reset clears playback state, cancels the pending hideRunnable
     * on mainHandler, removes the map highlight and hides the footer. exportCsv reads the checkEngine
     * results, which are assigned outside these methods, writes one problem category to a timestamped
     * file, and passes that file to controller.shareFile.
     */
    
	/**
	 * A null result shows a failure toast and no dialog. Otherwise isSuccess() picks the title,
	 * its colour and whether successText or failureText is shown.
	 */
	final void showMergeResult(ResultItem r) {
		if (r == null) {
			showToast("合并失败");
			return;
		}
		final Dialog d = new Dialog(context);
		// Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before content is set.
		d.requestWindowFeature(1);
		LinearLayout root = UiFactory.createVerticalLayout(context);
		root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND,
																						16));
		int p = UiFactory.dp(14);
		root.setPadding(p, p, p, p);

		TextView title = UiFactory.createText(context,
																					r.isSuccess() ? "合并完成": "没有合成",
																					15, r.isSuccess() ? UiFactory.GOOD
																					: UiFactory.WARN);
		UiFactory.boldify(title);
		root.addView(title);
		root.addView(UiFactory.createVerticalSpacer(context, 6));
		root.addView(UiFactory.createText(context,
																					r.isSuccess() ? r.summary: r.error,
																					12, UiFactory.TEXT_PRIMARY));

		// File name and folder appear only for a success that produced a file.
		if (r.isSuccess() && r.outputFile != null) {
			root.addView(UiFactory.createVerticalSpacer(context, 6));
			root.addView(UiFactory.createText(context,
																						"文件：" + r.outputFile.getName()
																						+ "\n位置："
																						+ FileStore.getDisplayPath(r.outputFile.getParentFile())
																						+ "\n（回「数据导入」列表里就能看到它，也可以直接在这里回放）",
																						10.5f,
																						UiFactory.TEXT_SECONDARY));
		}

		// Skipped entries are listed whether or not the merge succeeded; with two skipped, the
		// header reads "以下 2 份…" followed by two bullet lines.
		if (!r.failedFiles.isEmpty()) {
			StringBuilder sb = new StringBuilder("以下 "
																					 + r.failedFiles.size()
																					 + " 份没能参与合并：");
			for (int i = 0; i < r.failedFiles.size(); i++) {
				sb.append("\n· ").append((String) r.failedFiles.get(i));
			}
			root.addView(UiFactory.createVerticalSpacer(context, 6));
			root.addView(UiFactory.createText(context,
																						sb.toString(),
																						10.5f,
																						UiFactory.WARN));
		}

		if (r.isSuccess()) {
			root.addView(UiFactory.createVerticalSpacer(context, 8));
			TextView replay = UiFactory.createButton(context,
																							 "立即回放这份合并记录", 0);
			replay.setGravity(17);
			replay.setOnClickListener(new DialogDismissListener2(this, d, r));
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button spans the card's width.
			root.addView(replay, new LinearLayout.LayoutParams(-1,
																												 -2));
		}

		addCloseButton(root, d);
		showInDialog(d, root);
	}

    
	final void reset() {
		isPlaying = false;
		// Cancels any pending post so it cannot fire after the panel has been reset.
		mainHandler.removeCallbacks(hideRunnable);
		cardInfo = null;
		if (mapView != null) mapView.clearHighlight();
		setViewVisible(footerLayout, false);
		
		// Called after isPlaying and the footer visibility are updated, so both refreshes see the
		// new state.
		refreshRecordingStatus();
		updateLayoutMargins();
	}

	final void showOverlapDialog(ScanEvent evt) {
		final Dialog d = new Dialog(context);
		d.requestWindowFeature(1);

		LinearLayout root = UiFactory.createVerticalLayout(context);
		root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND,
																						16));
		int pad = UiFactory.dp(14);
		root.setPadding(pad, pad, pad, pad);

		TextView head = UiFactory.createText(context,
																				 "这里有 "
																				 + evt.candidates.size()
																				 + " 个站叠在一起",
																				 15,
																				 UiFactory.TEXT_PRIMARY);
		UiFactory.boldify(head);
		root.addView(head);

		root.addView(UiFactory.createVerticalSpacer(context, 3));
		root.addView(UiFactory.createText(context,
																					"选一个看它的小区。点站点中心原点看整站，点扇区看单个小区。",
																					10,
																					UiFactory.TEXT_SECONDARY));

		root.addView(UiFactory.createVerticalSpacer(context, 9));

		// At most 12 overlapping sites are listed
		double zoom = mapView.getZoomLevel();
		List<MeasureRecord> list = evt.candidates;
		// With 15 candidates, 12 rows are built, separated by 11 spacers, and the note below
		// reports 3 more.
		int showMax = Math.min(list.size(), 12);
		for (int i = 0; i < showMax; i++) {
			MeasureRecord c = list.get(i);
			root.addView(buildSiteRow(c, zoom, d));
			if (i < showMax - 1) {
				root.addView(UiFactory.createVerticalSpacer(context, 6));
			}
		}
		if (list.size() > showMax) {
			root.addView(UiFactory.createVerticalSpacer(context, 6));
			root.addView(UiFactory.createText(context,
																						"还有 "
																						+ (list.size() - showMax)
																						+ " 个更远的没列出，放大后会分开",
																						10,
																						UiFactory.TEXT_SECONDARY));
		}

		root.addView(UiFactory.createVerticalSpacer(context, 10));
		TextView close = UiFactory.createText(context,
																					"取消",
																					13,
																					UiFactory.TEXT_SECONDARY);
		close.setGravity(17);
		close.setPadding(0,
										 UiFactory.dp(10),
										 0,
										 UiFactory.dp(10));
		close.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999,
																						 UiFactory.BORDER_COLOR, 0.5f));
		close.setOnClickListener(new DismissClickListener4(this, d));
		root.addView(close,
								 new LinearLayout.LayoutParams(-1, -2));

		d.setContentView(root);
		d.show();

		Window win = d.getWindow();
		if (win != null) {
			// A transparent window background lets the card's rounded corners show.
			win.setBackgroundDrawable(new ColorDrawable(0));
			int sw = context.getResources().getDisplayMetrics().widthPixels;
			// The width is 90% of the screen, capped at 400dp; a 1080px screen at density 3 gives
			// min(972, 1200) = 972px.
			int width = Math.min((int)(sw * 0.9f), UiFactory.dp(400));
			win.setLayout(width, -2);
		}

	}
    
	/** 导出专题检查的一类问题明细为CSV */
	final void exportCsv(int type) {
		try {
			// checkEngine is read once into a local variable, so the whole export uses the same
			// result set.
			CellSampleBuffer eng = checkEngine;
			if (eng == null) {
				showToast("还没有核查结果");
				return;
			}
			java.io.File dir = FileStore.getOrCreateDir("地理数据");
			if (dir == null) {
				showToast("存储不可写，导不了（检查存储权限）");
				return;
			}
			String ts = new java.text.SimpleDateFormat("yyyyMMdd-HHmm",
																								 java.util.Locale.US).format(new java.util.Date());
			java.io.File f = new java.io.File(dir,
																				"专题检查-" + RecordTables.ANOMALY_TYPE_LABELS[type] + "-" + ts + ".csv");
			StringBuilder sb = new StringBuilder();
			// The leading BOM marks the file as UTF-8 so spreadsheet apps read the Chinese text
			// correctly; every row must match this header's nine columns.
			sb.append("\ufeff问题类型,制式,站点,对方站/小区,距离(m),距主占用站(m),经度,纬度,明细\n");
			// When the detail list hit its cap, a note row is added first; trailing commas pad it
			// to the header's column count.
			if (eng.typeFull[type]) {
				sb.append("注,问题总数 ").append(eng.getCount(type))
					.append(" 条，超出明细上限 ").append(5000).append(" 条，本文件仅含前 ")
					.append(eng.recordsByType[type].size()).append(" 条,,,\n");
			}
			for (CellRecord2 p: (List<CellRecord2>) eng.recordsByType[type]) {
				sb.append(csvEscape(RecordTables.ANOMALY_TYPE_LABELS[p.code])).append(',');
				// cellId "NR" is written as 5G and "LTE" as 4G; any other value leaves the cell
				// empty.
				sb.append(csvEscape("NR".equals(p.cellId) ? "5G" : "LTE".equals(p.cellId) ? "4G" : "")).append(',');
				sb.append(csvEscape(p.plmn)).append(',');
				sb.append(csvEscape(p.carrier != null ? p.carrier : "")).append(',');
				// NaN leaves the cell blank, and other values are truncated toward zero, so 123.9
				// is written as 123.
				sb.append(Double.isNaN(p.bearing) ? "" : String.valueOf((int) p.bearing)).append(',');
				sb.append(Double.isNaN(p.accuracy) ? "" : String.valueOf((int) p.accuracy)).append(',');
				// Locale.US keeps a decimal point, since a decimal comma would split the value
				// across columns.
				sb.append(p.hasLatLng() ? String.format(java.util.Locale.US, "%.6f", p.longitude) : "").append(',');
				sb.append(p.hasLatLng() ? String.format(java.util.Locale.US, "%.6f", p.latitude) : "").append(',');
				// Newlines become full-width semicolons so each problem stays on a single CSV
				// line.
				sb.append(csvEscape(p.label != null ? p.label.replace('\n', '；') : "")).append('\n');
			}
			java.io.FileOutputStream out = new java.io.FileOutputStream(f);
			try {
				out.write(sb.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Called only after the stream is closed, so the handed-over file is complete.
			controller.shareFile(f, "导出" + RecordTables.ANOMALY_TYPE_LABELS[type] + "明细");
		} catch (Throwable e) {
			// Catching Throwable also turns an out-of-range type index into a toast instead of a
			// crash.
			showToast("导出失败：" + e);
		}
	}

    /*
     * Builds three pieces of the map screen's UI: a detail dialog for one replay sample, a dialog
     * listing simulated engineering-parameter archives, and a row of chips for the cells on the
     * current site. Each dialog is a vertical layout of UiFactory labels, rows and cards. Sample data
     * comes from MapView (sample, matched site, coordinates, guess flag), and site data from the
     * site table in CellStatsManager. Click handling is passed to listener classes, which
     * receive this panel plus the dialog, archive or site. refreshChips keeps its last build key in
     * currentFileName, so the chip row is rebuilt only when the cell key, the cell count or the
     * current site changes.
     */

    /** 弹出回放中第 idx 个数据点的详情。 */
    final void showPointDetail(int idx) {
        CellSnapshot3 replay = mapView.getReplay();
        CellSnapshot2 snap = mapView.getSample(idx);
        // Returns before any dialog is created if no replay is loaded or this index has no sample,
        // so nothing appears on screen.
        if (replay == null || snap == null) return;
        SiteInfo site = mapView.getMatchedSite(idx);
        double[] ll = mapView.getPointLatLng(idx);

        // May be null or empty; either case picks the "parameters not imported" card further down
        // instead of a site match.
        ActiveSession session = CellStatsManager.getInstance().siteTable;

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        int pad = UiFactory.dp(14f);
        root.setPadding(pad, pad, pad, pad);

        // The title is 1-based: idx 0 shows "#1" of pointCount().
        TextView title = UiFactory.createText(context,
                "数据点 #" + (idx + 1) + " / 共 " + replay.getCellCount(), 15f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        root.addView(title);
        root.addView(UiFactory.createText(context,
                "卡" + replay.version + (replay.source.isEmpty() ? "" : " " + replay.source)
                        + "　" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(snap.timestampMs)),
                11f, UiFactory.TEXT_SECONDARY));
        // Read from the playback position rather than from idx, and also shown 1-based, so it can
        // differ from the title's number.
        int pausedIdx = mapView.getPlaybackIndex() + 1;
        root.addView(UiFactory.createText(context, "回放时间已退到第 " + pausedIdx + " / " + replay.getCellCount()
                        + " 点，已暂停（按「▶ 播放」从此处继续）",
                10.5f, UiFactory.ACCENT));
        root.addView(UiFactory.createVerticalSpacer(context, 8f));

        // With no coordinates, isDataActive picks the "no anchor to interpolate from" text;
        // otherwise the coordinate is reported as invalid.
        if (ll == null) {
            root.addView(UiFactory.createKeyValueRowColored(context, "位置",
                    snap.isDataActive ? "没有位置（整段都没有可推算的锚点）" : "坐标无效",
                    UiFactory.WARN));
        } else {
            // Checked in order: isDataActive (interpolated), then isPrimary (coarse), else
            // measured; snr is rounded to whole metres when present, e.g. 12.6 gives "精度 13 m".
            String originTag = snap.isDataActive ? "推算（按前后两点的位置在时间上插值，图上画空心三角）"
                    : snap.isPrimary ? "粗定位" + (snap.snr == null ? ""
                            : "，精度 " + Math.round(snap.snr) + " m（图上画灰点）")
                    : "实测" + (snap.snr == null ? "" : "，精度 " + Math.round(snap.snr) + " m");
            root.addView(UiFactory.createKeyValueRowColored(context, "位置",
                    String.format(Locale.US, "%.6f, %.6f", ll[0], ll[1]), UiFactory.TEXT_PRIMARY));
            // Interpolated and coarse positions both get the warning colour; only measured ones
            // are muted.
            root.addView(UiFactory.createKeyValueRowColored(context, "位置来源", originTag,
                    (snap.isDataActive || snap.isPrimary) ? UiFactory.WARN : UiFactory.TEXT_SECONDARY));
        }
        // A null value is split into "missed this tick" or "file has no such column" by
        // replay.hasSpeed(); otherwise one decimal, e.g. 42.36 gives "42.4 km/h".
        String speedStr = snap.altitude == null
                ? (replay.hasRegistrationInfo() ? "这一拍没测到" : "本文件未提供")
                : String.format(Locale.US, "%.1f km/h", snap.altitude);
        root.addView(UiFactory.createKeyValueRowColored(context, "速度", speedStr, UiFactory.TEXT_PRIMARY));
        // An rsrq of 1 adds the charging note, any other non-null value the discharging note, and
        // null adds nothing; e.g. rsrp 80, rsrq 1 gives "80 %（充电中）".
        String batStr = snap.rsrp == null ? (replay.hasSignalReading() ? "这一拍没读到" : "本文件未提供")
                : snap.rsrp + " %" + (snap.rsrq == null ? "" : snap.rsrq == 1 ? "（充电中）" : "（放电中）");
        root.addView(UiFactory.createKeyValueRowColored(context, "电量", batStr,
                snap.rsrp == null ? UiFactory.TEXT_SECONDARY : UiFactory.TEXT_PRIMARY));

        root.addView(UiFactory.createVerticalSpacer(context, 6f));

        // The value comes from snap.pci; when isRoaming is set, a note says it was taken from
        // NR_SS_RSRP; rsrpColor applies only to non-null values.
        root.addView(UiFactory.createKeyValueRowColored(context, "RSRP",
                (snap.pci == null ? "这一拍没测到" : snap.pci + " dBm")
                        + (snap.isRoaming ? "（取自 NR_SS_RSRP，LTE 那列为空）" : ""),
                snap.pci == null ? UiFactory.TEXT_SECONDARY : UiFactory.rsrpColor(snap.pci)));
        root.addView(UiFactory.createKeyValueRowColored(context, "SINR",
                snap.tac == null ? "这一拍没测到" : snap.tac + " dB",
                snap.tac == null ? UiFactory.TEXT_SECONDARY : UiFactory.sinrColor(snap.tac)));
        // hasNrSignal decides between per-value "not measured" text and one muted row saying the
        // whole file lacks 5G columns.
        if (replay.hasSecondaryCarrier()) {
            String nrRsrp = snap.cellId == null ? "未测到" : snap.cellId + " dBm";
            String nrSinr = snap.eci == null ? "未测到" : snap.eci + " dB";
            root.addView(UiFactory.createKeyValueRowColored(context, "5G SS RSRP/SINR", nrRsrp + " / " + nrSinr, UiFactory.TEXT_PRIMARY));
        } else {
            root.addView(UiFactory.createKeyValueRowColored(context, "5G SS RSRP/SINR", "本文件未提供", UiFactory.TEXT_SECONDARY));
        }

        root.addView(UiFactory.createVerticalSpacer(context, 6f));

        // Only counts as unrecorded when both the site-cell text and the PCI are missing; either
        // one alone still gives a normal row.
        boolean unrecorded = snap.operatorName.isEmpty() && snap.simSlot < 0;
        // E.g. networkType "LTE", operatorName empty and simSlot 5 gives "LTE 未提供站号-小区号".
        String serving = unrecorded ? "本拍未记录"
                : (snap.networkType.isEmpty() ? "" : snap.networkType + " ")
                + (snap.operatorName.isEmpty() ? "未提供站号-小区号" : snap.operatorName);
        root.addView(UiFactory.createKeyValueRowColored(context, "占用小区", serving,
                unrecorded ? UiFactory.WARN : UiFactory.TEXT_PRIMARY));
        root.addView(UiFactory.createKeyValueRowColored(context, "PCI",
                snap.simSlot >= 0 ? String.valueOf(snap.simSlot) : "本拍未记录",
                snap.simSlot < 0 ? UiFactory.TEXT_SECONDARY : UiFactory.TEXT_PRIMARY));
        root.addView(UiFactory.createKeyValueRowColored(context, "频率", describeFrequency(snap, site), UiFactory.TEXT_PRIMARY));

        root.addView(UiFactory.createVerticalSpacer(context, 6f));

        // Sets the title and colour of the matched-site card: a PCI-only nearest match warns, an
        // exact key match uses the OK colour.
        boolean deduced = mapView.isGuessedMatch(idx);
        // Three cases follow: no parameter data, data but no matched site, and a matched site.
        if (session == null || session.isEmpty()) {
            root.addView(UiFactory.createTitledCard(context, "工参", UiFactory.createText(context,
                    "还没导入工参，无法核对这一点占的是哪个站。（导入工参后重开这一页即可）",
                    11.5f, UiFactory.TEXT_SECONDARY)));
        } else if (site == null) {
            String hint = mapView.getUnmatchedHint();
            // Names the cell by operatorName, or falls back to "PCI" plus simSlot when that text
            // is empty.
            root.addView(UiFactory.createTitledCard(context, "工参（没认出来）", UiFactory.createText(context,
                    unrecorded ? "这一拍没记服务小区身份（站号-小区号和 PCI 都是空的），无从匹配。"
                            : (snap.operatorName.isEmpty() ? "PCI" + snap.simSlot : snap.operatorName)
                            + "：工参里没匹配到。", 11.5f, UiFactory.WARN)));
            if (hint != null)
                root.addView(UiFactory.createText(context, hint, 10.5f, UiFactory.TEXT_SECONDARY));
        } else {
            // Builds one line from the site's fields separated by full-width spaces; each field is
            // added only when set (non-empty text, positive mobileCountryCode, non-negative
            // downloadSpeed rounded to degrees).
            StringBuilder sb = new StringBuilder();
            // 记录里的站号-小区号与工参不一致时才提一句
            if (!snap.operatorName.isEmpty() && !snap.operatorName.equals(site.key()))
                sb.append("记录写 ").append(snap.operatorName).append("　→　");
            sb.append(site.key());
            if (!site.suffix.isEmpty()) sb.append("　").append(site.suffix);
            if (!site.type.isEmpty()) sb.append("　").append(site.type);
            if (site.mobileCountryCode > 0) sb.append("　频点 ").append(site.mobileCountryCode);
            if (site.downloadSpeed >= 0) sb.append("　方位 ").append(Math.round(site.downloadSpeed)).append("°");
            if (ll != null && site.hasCoordinates()) {
                // Distance is added only when both the point and the site have coordinates; a NaN
                // result is dropped instead of printed.
                double distance = CoordTransform.distance(ll[0], ll[1], site.latitude, site.longitude);
                if (!Double.isNaN(distance)) sb.append("　距本点 ").append(MapView.formatDistance(distance));
            }
            if (!site.hasCoordinates()) sb.append("　（工参这一行没有经纬度，画不出连线）");
            root.addView(UiFactory.createTitledCard(context,
                    deduced ? "工参（仅按 PCI 就近认到，可能误配）" : "工参（站号-小区号精确命中）", UiFactory.createText(context, sb.toString(),
                    11.5f, deduced ? UiFactory.WARN : UiFactory.GOOD)));
        }

        root.addView(UiFactory.createVerticalSpacer(context, 10f));
        TextView close = UiFactory.createText(context, "关闭", 13f, UiFactory.TEXT_SECONDARY);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        close.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        // The listener receives both this panel and the dialog it belongs to.
        close.setOnClickListener(new DismissClickListener2(this, dialog));
        root.addView(close, new LinearLayout.LayoutParams(-1, -2));

        dialog.setContentView(root);
        // The window is changed after show(); the transparent background lets the rounded root
        // panel show its corners.
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 90% of screen width and 400 dp; e.g. a 1080 px screen at
            // density 3 gives min(972, 1200) = 972 px.
            int size = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9f);
            w.setLayout(Math.min(size, UiFactory.dp(400f)), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /** 说明有多少条匹配到的工参小区因距离超过 20 km 没画，并按精确命中/PCI 猜中分开说明。 */
    private static String describeMatches(int farCount, int exactCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(farCount).append(" 条匹配到的工参小区在 ").append(20).append(" km 以外，未画");
        if (exactCount > 0) sb.append("（其中 ").append(exactCount)
                .append(" 条是站号-小区号精确命中 → 这几行工参的经纬度疑似有误）");
        int guessed = farCount - exactCount;
        if (guessed > 0) sb.append("（其中 ").append(guessed).append(" 条靠 PCI 猜上 → 同 PCI 复用错配）");
        return sb.toString();
    }

    /** 列出模拟工参存档（最多 30 份），点一份交给 ImportConfirmListener 处理。 */
    final void showSimulatedArchives() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        int pad = UiFactory.dp(14f);
        root.setPadding(pad, pad, pad, pad);

        TextView title = UiFactory.createText(context, "模拟工参导入（选一份呈现）",
                15f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        root.addView(title);
        root.addView(UiFactory.createVerticalSpacer(context, 6f));
        root.addView(UiFactory.createText(context, "多卡采到的合成这一份：一个小区一行，哪家运营商采到就在那一列写「是」（电联共享的同一个小区会在「电信」「联通」两列都写是；另一张卡此刻也驻留在同一个站号-小区号上时，也算它标上）。图上按当前卡的运营商过滤 —— 卡2 是电信就只画标了电信的行，所以共用站点切到哪张卡都画得出来。",
                10.5f, UiFactory.TEXT_SECONDARY));
        root.addView(UiFactory.createVerticalSpacer(context, 6f));

        File importDir = CollectManager.getImportDir(context);
        root.addView(UiFactory.createText(context, "保存路径：" + FileStore.getDisplayPath(importDir), 10.5f, UiFactory.TEXT_SECONDARY));
        root.addView(UiFactory.createVerticalSpacer(context, 8f));

        // Only CSV files from the import list are shown; the "newest first" wording relies on the
        // order this list comes back in.
        List<File> archives = CollectManager.listAllCsvFiles(CollectManager.listImportFiles(context));
        if (archives.isEmpty()) {
            root.addView(UiFactory.createText(context,
                    "这个目录里还没有模拟工参存档。\n去「工具箱 → 基站数据库采集」打开采集开关跑一段，那一步才会产生存档。",
                    12f, UiFactory.TEXT_SECONDARY));
        } else {
            root.addView(UiFactory.createText(context,
                    "共 " + archives.size() + " 份（按时间从新到旧，点一份即呈现）",
                    10.5f, UiFactory.TEXT_SECONDARY));
            root.addView(UiFactory.createVerticalSpacer(context, 6f));
            // At most 30 rows are built; the "only the latest n" note appears only when more
            // archives exist.
            int n = Math.min(archives.size(), 30);
            for (int i = 0; i < n; i++) {
                File f = archives.get(i);
                // A null result still gives a clickable row with an "unreadable" note, and the
                // null ai is passed on to ImportConfirmListener.
                ArchiveInfo ai = CollectManager.parseCsvFile(f);
                StringBuilder line = new StringBuilder(f.getName());
                if (ai != null) {
                    line.append("\n采集时间 ").append(CollectManager.formatDateTime(ai.startTime))
                            .append("　").append(ai.countDistinctNames()).append(" 站 / ")
                            .append(ai.size()).append(" 小区");
                    String ops = CollectManager.operatorSummary(ai);
                    if (!ops.isEmpty()) line.append("\n").append(ops);
                } else {
                    line.append("\n（读不出来：文件不完整，或不是本功能写的）");
                }
                TextView tv = UiFactory.createText(context, line.toString(), 11.5f, UiFactory.TEXT_PRIMARY);
                tv.setPadding(UiFactory.dp(10f), UiFactory.dp(8f), UiFactory.dp(10f), UiFactory.dp(8f));
                tv.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 16f, UiFactory.BORDER_COLOR, 0.5f));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(0, 0, 0, UiFactory.dp(6f));
                tv.setOnClickListener(new ImportConfirmListener(this, dialog, ai, f));
                root.addView(tv, lp);
            }
            if (archives.size() > n)
                root.addView(UiFactory.createText(context, "（只列最近的 " + n + " 份）", 10.5f, UiFactory.TEXT_SECONDARY));
        }

        // The close button and the final dialog display go through the shared helpers rather than
        // the inline sizing used for the point detail.
        addCloseButton(root, dialog);
        showInDialog(dialog, root);
    }

    /** 刷新同站小区 chip 行：当前小区高亮；没有工参或同站只有一个小区时隐藏。 */
    private void refreshChips(ActiveSession session) {
        String lastKey = mapView.getCurrentCellKey();
        // Hidden when there is no current cell key or no parameter data to look up sites in.
        if (lastKey == null || session == null || session.isEmpty()) {
            hideChipFlow();
            return;
        }
        List<SiteInfo> cells = session.sitesOf(lastKey);
        // A site with only one cell has nothing to switch between, so the row is hidden.
        if (cells.size() <= 1) {
            hideChipFlow();
            return;
        }
        SiteInfo current = mapView.getCurrentSite();
        // E.g. lastKey "A" with 3 cells and no current site gives "A|3|-".
        String key = lastKey + '|' + cells.size() + '|' + (current == null ? "-" : current.key());
        // Skips the rebuild only when the key matches and the row is still visible; if the row was
        // hidden since, it is rebuilt with the same key.
        if (key.equals(currentFileName) && chipFlow.getVisibility() == View.VISIBLE) return; // 没变→不重建
        this.currentFileName = key;
        chipFlow.removeAllViews();
        for (int i = 0; i < cells.size(); i++) {
            final SiteInfo s = cells.get(i);
            // Uses identity, so a chip is highlighted only when getCurrentSite returns the same
            // object held in the sitesFor list.
            final boolean isCurrent = s == current;
            String label = cellLabel(s);
            TextView chip = UiFactory.createText(context, label, 11f, isCurrent ? UiFactory.WARN : UiFactory.TEXT_PRIMARY);
            chip.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999f,
                    isCurrent ? UiFactory.WARN : UiFactory.BORDER_COLOR, isCurrent ? 1f : 0.5f));
            chip.setPadding(UiFactory.dp(8f), UiFactory.dp(5f), UiFactory.dp(8f), UiFactory.dp(5f));
            chip.setClickable(true);
            // Each chip passes its own SiteInfo to the listener, so a click acts on that cell
            // rather than on the current one.
            chip.setOnClickListener(new ReportRowClickListener(this, s));
            chipFlow.addView(chip);
        }
        chipFlow.setVisibility(View.VISIBLE);
    }

    /*
     * Builds the overlay's information dialogs and status strings. It covers a per-type issue dialog
     * driven by the check results in checkEngine, an import-summary dialog drawn from the app's
     * site table, and text helpers for frequency, signal-point state and simulated cell data.
     * Each dialog is a rounded vertical card assembled through UiFactory, finished with addCloseButton
     * and handed to showInDialog. Row, tab and export listeners receive this panel plus an index or
     * type, so their clicks come back here. checkEngine and occupants must be set before
     * showIssueDialog runs; while checkEngine is null that method returns without showing anything.
     */
    /**
     * 浮层里的各个信息弹层与状态文案。
     */

    /** 问题专题弹层：按专题 type 列出主占用小区所在站点相关的问题明细。 */
    @SuppressWarnings("unchecked")
    final void showIssueDialog(final int type) {
        final CellSampleBuffer cr = checkEngine;
        if (cr == null) return;
        // The same type indexes issuesByType, totalByType, truncatedByType, the per-technology
        // counts and ANOMALY_TYPE_LABELS, so it must be in range for all of them or an
        // ArrayIndexOutOfBoundsException is thrown.
        final List<CellRecord2> list = cr.recordsByType[type];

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
        sub.append("范围：主占用小区所在站点（全网共 ").append(cr.typeHitCounts[type])
                .append(" 条，本站相关 ").append(list.size()).append(" 条）。");
        if (!cr.isFull) {
            sub.append("\n⚠ 没有按主占用小区过滤 —— 这份结果是全网原样的。");
        }
        if (cr.networkType != null && !cr.networkType.isEmpty()) {
            // Each newline inside servingCells is followed by an ideographic space, so
            // continuation lines are indented under the label.
            sub.append("\n主占用小区：").append(cr.networkType.replace("\n", "\n\u3000"));
        }
        // The unmatched warning appears only when filtering was applied, because an unfiltered
        // list is network-wide and nothing was left out.
        if (cr.isFull && cr.nrRecords > 0) {
            sub.append("\n⚠ 有 ").append(cr.nrRecords).append(" 个主占用小区没对上工参（上面标了原因），")
                    .append("它涉及的问题没列进来。");
        }
        sub.append("\n参检：");
        // Participation differs by type: type 0 counts sites with TAC, type 2 sites with height,
        // types 1 and 3 macro cells, and any other type sites with a location. For example,
        // siteCount 120 with 8 sites lacking a location shows 112 participating.
        if (type == 0) {
            sub.append("有 TAC 数据的站点 ").append(cr.wifiCount).append(" 个");
            if (cr.wifiCount == 0) sub.append("（工参没有 TAC 列，此专题检不了 → 导入含 TAC 列的工参）");
        } else if (type == 2) {
            sub.append("有挂高数据的站点 ").append(cr.unknownCount).append(" 个");
            if (cr.unknownCount == 0) sub.append("（工参没有天线挂高列，此专题检不了）");
        } else if (type == 1 || type == 3) {
            sub.append("宏站小区 ").append(cr.lteCount).append(" 个");
        } else {
            sub.append("有位置的站点 ").append(cr.totalCount - cr.wcdmaCount)
                    .append(" 个（无位置 ").append(cr.wcdmaCount).append(" 个未参与）");
        }
        sub.append("。点任意一条定位到站点视图（此状态下地图不会自动回到你的位置）。");
        if (type == 0 || type == 1 || type == 3) {
            sub.append("\n分制式：4G ").append(cr.lteCountByType[type]).append(" 条 / 5G ")
                    .append(cr.nrCountByType[type]).append(" 条（分开检查、分开比，明细行带制式标注）。");
        }
        if (type == 0 && cr.operatorName != null && !cr.operatorName.isEmpty()) {
            sub.append("\n口径：").append(cr.operatorName).append("。");
        }
        if (type == 0) {
            sub.append("\n本弹层打开期间，地图进入成片渲染：同 TAC 连片一色（同色只是分组提示，以区块中心的 TAC 数字为准）、")
                    .append("问题站红环红标签；点某一条定位后渲染保留，关闭弹层即恢复。");
        } else if (type == 3 || type == 1) {
            sub.append("\n定位后：两端站点之间拉线并标距离；另一制式小区灰显。");
        }
        // The 5000 cap is written literally into the text; the warning depends only on the
        // truncatedByType flag for this type.
        if (cr.typeFull[type]) {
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

        ActiveSession session = CellStatsManager.getInstance().siteTable;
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
        long loadedAt = controller.getImportTime();
        root.addView(UiFactory.createKeyValueRow(context, "来源",
                session.sourceName.isEmpty() ? "未记录文件名" : session.sourceName));
        root.addView(UiFactory.createKeyValueRow(context, "导入时间",
                loadedAt > 0 ? formatTime(loadedAt) : "未落盘（仅本次运行内有效）"));
        root.addView(UiFactory.createKeyValueRowColored(context, "总行数（小区数）",
                session.sites.size() + " 行", UiFactory.ACCENT));
        root.addView(UiFactory.createVerticalSpacer(context, 6f));
        root.addView(UiFactory.createDivider(context, UiFactory.BORDER_COLOR));
        root.addView(UiFactory.createVerticalSpacer(context, 6f));

        // 制式/类型分段表
        TestStats ts = session.stats();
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
        CellSnapshot cur = CellStatsManager.getInstance().getCurrentCell();
        // The checks run in priority order: matched site, then no cell info reported, then
        // PCI-only ID, then an unmatched ID, and otherwise waiting. A match whose loaded flag is
        // false gets the "·疑似" suffix.
        SiteResult m = session.siteFor(cur);
        String lookupText;
        if (m.hasSite()) {
            lookupText = m.site.key() + "（" + m.message + (m.loaded ? "" : "·疑似") + "）";
        } else if (cur != null && !cur.hasResult) {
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
    private String describeFrequency(CellSnapshot2 ti, SiteInfo site) {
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
    private String describeSignalPoints(CellSnapshot cur, CellStatsManager s) {
        if (cur == null) return "信号点：—";
        // When no metric switch is enabled, the method returns before any samples are read.
        if (!DiagPointSwitch.isAnyEnabled()) return "信号点：未打点　→ 点上方「RSRP」「SINR」开始";
        String key = CellStatsManager.cellKey(cur);
        List ests = s.getSamples(key);
        StringBuilder sb = new StringBuilder("信号点 ");
        sb.append(ests.size()).append(" 个（").append(DiagPointSwitch.currentMetricName()).append("）");
        int foreign = 0;
        boolean now = DiagPointSwitch.isSinrOnly();
        // A sample whose valid flag differs from the current isSinrOnly value is counted as
        // plotted with the other metric.
        for (int i = ests.size() - 1; i >= 0; i--) {
            if (((Measurement) ests.get(i)).valid != now) foreign++;
        }
        if (foreign > 0) sb.append("（另 ").append(foreign).append(" 点按另一种参数打的，画成灰色）");
        int noLoc = 0;
        for (int i = 0; i < ests.size(); i++) {
            // Samples flagged roaming are counted as points without a location fix.
            if (((Measurement) ests.get(i)).roaming) noLoc++;
        }
        if (noLoc > 0) {
            sb.append("；其中 ").append(noLoc)
                    .append(" 点无定位（图上空心三角，位置按前后点推算）");
        }
        LabeledValue dropped = s.getStats(key);
        // last is the timestamp of the newest sample, or 0 when the list is empty, so any recorded
        // drop counts as newer.
        long last = ests.isEmpty() ? 0 : ((Measurement) ests.get(ests.size() - 1)).timestamp;
        // Only one note is added, in priority order. A drop note is shown if the drop is newer
        // than the last point and under 2000 ms old; otherwise a stopped-service note, then a
        // not-recording-or-paused note. For example, a drop at 10500 with the last point at
        // 10000 and the clock at 11200 is 700 ms old and shows its label.
        if (dropped.value > last && System.currentTimeMillis() - dropped.value < 2000) {
            sb.append("；上一拍未落点：").append(dropped.label);
        } else if (!s.isServiceRunning()) {
            sb.append("；已停止读取，信号点定格");
        } else if (!s.recording || s.paused) {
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

    /*
     * Builds the text and button states of an Android panel covering the serving cell, recording,
     * track playback and the per-card selector, reading shared state from CellStatsManager,
     * GeoLogRecorder, DiagPointSwitch and the map view. Each refresh method returns early until its
     * views exist or the map is in the matching mode, and writes labels through setTextIfChanged.
     * refreshRecordingStatus and refreshPlaybackInfo share one area: the header row is shown outside
     * playback, while the content row and hint badge are shown only during playback. Static helpers
     * build a per-cell station summary and format durations and distances for these labels.
     */

    final void refreshPlaybackInfo() {
        // Does nothing outside playback mode, so the track and index read below always come from
        // an active playback.
        if (mapView == null || !mapView.isPlaybackMode()) {
            return;
        }

        setTextIfChanged(cellView, isPlaying ? "‖ 暂停" : "▶ 播放");
        setTextIfChanged(speedButton, "×" + playbackSpeed);

        CellSnapshot3 state = mapView.getPlaybackTrack();
        int index = mapView.getPlaybackIndex();
        // The index is zero-based, so it is shown plus one: index 9 of a 120-point track prints 第
        // 10/120 点. The clock time is appended only when the timestamp is positive.
        String position = "第 " + (index + 1) + "/" + state.getCellCount() + " 点"
                + " · 已到 " + formatDuration(distanceDone) + " / "
                + formatDuration(state.getSpanMillis());
        long elapsed = mapView.getPlaybackTimestamp();
        if (elapsed > 0) {
            position += " · " + formatTime(elapsed);
        }
        String info = position
                + "　色标=" + (DiagPointSwitch.isSinrOnly() ? "SINR" : "RSRP");
        boolean fullMode = state.hasAccuracy();
        boolean speedAvailable = state.hasRegistrationInfo();
        // 文件里缺的列逐一注明
        StringBuilder note = new StringBuilder();
        if (!fullMode) {
            note.append("精度");
        }
        if (!speedAvailable) {
            // The separator is added only if accuracy was already noted, so a file missing both
            // columns reads 精度、速度 and a file missing one column shows just that one.
            note.append(note.length() == 0 ? "" : "、");
            note.append("速度");
        }
        info += "　精度/速度取当前点的记录值" + (note.length() == 0 ? "" : "（这份文件没有" + note + "列，显示 —）");
        boolean swap = cardInfo != null;
        if (swap) {
            info += "　（这份文件里还有卡" + cardInfo.version + "）";
        }
        setTextIfChanged(hintBadge, info);
        setTextIfChanged(cardLabel, swap ? "看卡" + cardInfo.version : "");
        setViewVisible(cardLabel, swap);
    }

    // 把各小区对到工参站号，定不到站的写明原因
    static ScanBucket buildStationSummary(ActiveSession importer,
                                          List<CellRecord4> cells) {
        // Each cell adds one segment to label, separated by full-width semicolons. Any cell that
        // cannot be tied to a station increments count and skips the rest of its loop body through
        // continue, so count ends as the number of unmapped cells.
        ScanBucket result = new ScanBucket();
        StringBuilder label = new StringBuilder();
        for (CellRecord4 cell : cells) {
            if (label.length() > 0) {
                label.append("；");
            }
            String trimmedName = cell.note;
            if (trimmedName != null && !trimmedName.isEmpty()) {
                label.append(cell.note).append(' ');
            }
            label.append(cell.displayCellId());
            String generation = cell.generationLabel();
            if (!generation.isEmpty()) {
                label.append(' ').append(generation);
            }
            // %.0f rounds the share, so a signal of 37.6 prints 占 38%.
            label.append(" 占 ").append(String.format(Locale.US, "%.0f%%", cell.signal));

            if (!cell.hasPlmn()) {
                result.count++;
                label.append(" ← 本机未上报小区标识，定不到站");
                continue;
            }
            SiteInfo site = importer.findByKey(cell.cellKey);
            if (site == null) {
                result.count++;
                label.append(" ← 工参里没有这一行，定不到站");
                continue;
            }
            // A null or blank primaryId is treated as an empty station number and counts as
            // unmapped, like a missing PLMN or a missing site row.
            String stationCell = site.primaryId == null ? "" : site.primaryId.trim();
            if (stationCell.isEmpty()) {
                result.count++;
                label.append(" ← 工参这一行的站号是空的");
                continue;
            }
            // Station numbers go into seenKeys, but a coordinate pair is added only when both
            // latitude and longitude are non-NaN, so entries can be shorter than the number of
            // mapped cells.
            result.seenKeys.add(stationCell);
            if (!Double.isNaN(site.latitude) && !Double.isNaN(site.longitude)) {
                result.entries.add(new double[]{site.latitude, site.longitude});
            }
            label.append(" → 站 ").append(stationCell);
        }
        result.label = label.toString();
        return result;
    }

    private void refreshSignalLabels() {
        // RSRP is highlighted in badColor and SINR in accentColor, each according to its own
        // DiagPointSwitch flag.
        setLabelSelected(rsrpButton, DiagPointSwitch.rsrpEnabled, UiFactory.BAD, null);
        setLabelSelected(sinrButton, DiagPointSwitch.sinrEnabled, UiFactory.ACCENT, null);
    }

    // 详情文本：本机定位、驻留小区、工参匹配
    private String buildCellDetails(CellSnapshot od1) {
        // The output has three sections, in order: own location, serving cell, and
        // engineering-parameter match. Later sections are cut off by early returns when the
        // snapshot or the import is missing.
        CellStatsManager stats = CellStatsManager.getInstance();
        ActiveSession importer = stats.siteTable;
        GnssSnapshot fix = stats.recorder == null ? null : stats.recorder.getSnapshot();

        StringBuilder sb = new StringBuilder();

        sb.append("本机定位（WGS-84）\n");
        // A missing fix and an unusable fix produce the same single line, and the cell sections
        // still follow.
        if (fix == null || !fix.hasFix) {
            sb.append(formatLine("定位", "本机未定位（刚刚丢失？）"));
        } else {
            sb.append(formatLine("经纬度", CoordTransform.formatCoord(fix.longitude) + ", " + CoordTransform.formatCoord(fix.latitude)));
            sb.append(formatLine("定位精度",
                    fix.accuracy > 0 ? Math.round(fix.accuracy) + " m" : "本机未上报"));
            sb.append(formatLine("定位时刻",
                    DisplayFormat.formatClock(fix.fixTimeMillis) + "（" + DisplayFormat.formatAge(fix.fixTimeMillis) + "）"
                            + (fix.fixProvider != null && !fix.fixProvider.isEmpty() ? "　" + fix.fixProvider : "")));
        }

        // Without a modem snapshot, only the location section is returned.
        if (od1 == null) {
            sb.append("\nmodem 还没读到数据，暂不显示驻留小区。\n");
            return sb.toString();
        }

        // The NR figures are used whenever NR is present at all. In the mode chain, NSA (NR plus
        // an LTE radioTech) is tested first, so an NSA cell shows NR PCI, channel and band here
        // and also gets the LTE anchor line further down.
        boolean nr = od1.hasNr || "NR".equals(od1.servingCellName);
        sb.append("\n驻留小区\n");
        String mode;
        if (od1.hasNr && "LTE".equals(od1.servingCellName)) {
            mode = "NSA（LTE 锚点 + NR 小区）";
        } else if ("NR".equals(od1.servingCellName)) {
            mode = "SA（NR 独立承载）";
        } else if (od1.hasNr) {
            mode = "NR 与 LTE 同时驻留";
        } else {
            mode = "仅 LTE，无 NR 小区";
        }
        sb.append(formatLine("承载", mode));
        String cellText = od1.getCellIdLong();
        sb.append(formatLine("站号-小区号", cellText.isEmpty() ? "本机未上报小区标识" : cellText));
        if (nr) {
            sb.append(formatLine("PCI / 频点 / 频段", ""
                    + (od1.nrPci >= 0 ? od1.nrPci : "—") + " / "
                    + (od1.nrEarfcn > 0 ? od1.nrEarfcn : "—") + " / "
                    + DisplayFormat.formatOperator(od1.nrCgi, od1.nrBand, true, od1.nrTechnology)));
            // Frequency is printed with two decimals; a value of zero or less and a negative TAC
            // are both shown as a dash.
            sb.append(formatLine("频点 / TAC", (od1.nrDistance > 0 ? String.format(Locale.US, "%.2f", od1.nrDistance) + " MHz" : "—")
                    + " / " + (od1.nrChannel >= 0 ? od1.nrChannel : "—")));
        } else {
            sb.append(formatLine("PCI / 频点 / 频段", String.valueOf(od1.servingPci >= 0 ? od1.servingPci : "—") + " / "
                    + (od1.servingEarfcn > 0 ? od1.servingEarfcn : "—") + " / "
                    + DisplayFormat.formatOperator(od1.servingCgi, od1.servingBand, false, od1.servingTechnology)));
            sb.append(formatLine("频点 / TAC", (od1.servingDistance > 0 ? String.format(Locale.US, "%.2f", od1.servingDistance) + " MHz" : "—")
                    + " / " + (od1.servingChannel >= 0 ? od1.servingChannel : "—")));
        }
        // Only in NSA is the LTE anchor listed separately; its band part is added only when
        // lteBand is positive.
        if (od1.hasNr && "LTE".equals(od1.servingCellName)) {
            sb.append(formatLine("LTE 锚点", (od1.servingPci >= 0 ? "PCI " + od1.servingPci : "PCI 本机未上报")
                    + (od1.servingEarfcn > 0 ? " / 频点 " + od1.servingEarfcn : "")
                    + (od1.servingBand > 0 ? " / " + DisplayFormat.formatOperator(od1.servingCgi, od1.servingBand, false, od1.servingTechnology) : "")));
        }

        String rsrp = "RSRP ";
        sb.append(formatLine("实测", nr
                ? "SS-RSRP " + DisplayFormat.formatInteger(od1.nrSsRsrp) + " / SS-RSRQ " + DisplayFormat.formatInteger(od1.nrSsRsrq) + " / SS-SINR " + DisplayFormat.formatInteger(od1.nrSsSinr)
                : rsrp + DisplayFormat.formatInteger(od1.lteRsrp) + " / RSRQ " + DisplayFormat.formatInteger(od1.lteRsrq) + " / SINR " + od1.getSinrCachedText()));

        // The newest sample for this cell's key is shown. The roaming flag adds the note that its
        // position was interpolated from the points before and after it.
        List<Measurement> trace = stats.getSamples(CellStatsManager.cellKey(od1));
        if (!trace.isEmpty()) {
            Measurement last = trace.get(trace.size() - 1);
            sb.append(formatLine("地图信号点", (last.valid ? "SINR " : rsrp) + last.cellId
                    + "（" + last.signal + " 个样本平均）　"
                    + DisplayFormat.formatAge(last.timestamp)
                    + (last.roaming ? "　无定位（位置按前后点推算）" : "")));
        } else {
            LabeledValue size = stats.getStats(CellStatsManager.cellKey(od1));
            // With no samples, a positive value from getStats means points exist but were not
            // placed, and its label gives the reason; otherwise the hint explains how points start
            // being recorded.
            sb.append(formatLine("地图信号点", size.value > 0
                    ? "未落点：" + size.label
                    : "还没有点（打开打点开关、并开始记录后每 1 秒一个）"));
        }

        String note = DisplayFormat.stateNote(od1);
        String band;
        if (od1.servingBandwidth > 0) {
            String text = BandTable.formatFrequency(od1.servingBandwidth);
            // When BandTable cannot format the reported width, the raw kHz value is shown with a
            // note that it was not recognised.
            if (text == null || text.isEmpty()) {
                text = od1.servingBandwidth + " kHz（未识别的带宽值）";
            }
            band = text + "　来源：" + note;
        } else {
            // When the state note is already 本机未上报, it is used as is, so the phrase is not
            // repeated inside the parentheses.
            band = "本机未上报".equals(note) ? note : "本机未上报（" + note + "）";
        }
        sb.append(formatLine("带宽", band));
        sb.append(formatLine("注册状态", od1.getRegText()));
        sb.append(formatLine("读数状态", DisplayFormat.refreshStatus(od1, stats.isServiceRunning())));

        sb.append("\n工参匹配\n");
        // Without an import, the section ends with a pointer to the import menu.
        if (importer == null || importer.isEmpty()) {
            sb.append(formatLine("结果", "工参未导入　→ 点「工参管理」→「导入工参」"));
            return sb.toString();
        }

        SiteResult match = importer.siteFor(od1);
        // With no matched site, the reason depends on the cell text: empty, PCI-only, or an
        // identifier absent from the import. Matching is never attempted by PCI.
        if (!match.hasSite()) {
            if (cellText.isEmpty()) {
                sb.append(formatLine("结果", "本机未上报小区标识，无法匹配"));
            } else if (cellText.startsWith("PCI")) {
                sb.append(formatLine("结果", "本机只上报了 PCI，没有站号-小区号　→ 不按 PCI 推测"));
            } else {
                sb.append(formatLine("结果", "工参里没有 " + cellText));
            }
            sb.append(formatLine("匹配口径", "只按「站号-小区号」精确匹配。PCI 是复用资源，同一 PCI 在一个市里能有七八条，按它推测会指到几十公里外的另一个站"));
            return sb.toString();
        }

        SiteInfo site = match.site;
        // A match whose loaded flag is false is marked 疑似 after the match message.
        sb.append(formatLine("站号-小区号", site.key() + "（" + match.message + (match.loaded ? "" : "·疑似") + "）"));
        sb.append(formatLine("小区名称", site.suffix));
        sb.append(formatLine("制式 / 频段 / 频点 / PCI",
                orDash(site.name) + " / " + orDash(site.type) + " / " + (site.mobileCountryCode > 0 ? String.valueOf(site.mobileCountryCode) : "—") + " / " + (site.mobileNetworkCode >= 0 ? String.valueOf(site.mobileNetworkCode) : "—")));
        sb.append(formatLine("方位角 / 下倾角 / 挂高", formatDegrees(site.downloadSpeed) + " / " + formatDegrees(site.uploadSpeed) + " / " + formatMeters(site.latency)));
        sb.append(formatLine("覆盖半径", site.jitter > 0 ? Math.round(site.jitter) + " m" : "—"));
        // fix may be null here, since the location section above allows that case.
        sb.append(buildPhoneDistance(site, fix));

        if (!site.hasCoordinates()) {
            sb.append(formatLine("位置", "该条工参没有经纬度，无法在地图上定位"));
        }
        // The remark line is added only when the provider text is non-empty.
        if (!site.provider.isEmpty()) {
            sb.append(formatLine("备注", site.provider));
        }

        return sb.toString();
    }

    // 记录状态条：是否记录中、几行、多久、文件名
    final void refreshRecordingStatus() {
        // Returns until the header row exists, so refreshes before the views are built are
        // ignored.
        if (headerRow == null) {
            return;
        }
        // Playback and recording share this area: exactly one of headerRow and contentRow is
        // visible, and the hint badge follows contentRow.
        boolean playback = mapView != null && mapView.isPlaybackMode();
        setViewVisible(headerRow, !playback);
        setViewVisible(contentRow, playback);
        setViewVisible(hintBadge, playback);
        if (!playback) {
            RecordState state = GeoLogRecorder.getState();
            RecordState active = state;
            // Every state other than IDLE counts as a session. Start is enabled only when idle;
            // pause and stop are enabled only during a session.
            boolean inSession = state != RecordState.IDLE;
            setEnabledAlpha(startButton, !inSession);
            setEnabledAlpha(pauseButton, inSession);
            setEnabledAlpha(stopButton, inSession);
            RecordState mode = active;
            RecordState paused = RecordState.PAUSED;
            // The same button pauses or resumes, so its label flips to 继续 while paused.
            String text = mode == paused ? "▶ 继续" : "‖ 暂停";
            setTextIfChanged(pauseButton, text);
            UiFactory.styleToggle(askNameToggle, askNameOnSave);

            String statusText;
            if (!inSession) {
                statusText = "未记录　点「开始记录」开一份文件（卡1+卡2 轨迹加信号）"
                        + (askNameOnSave ? "（会先问名字）" : "");
            } else {
                // Elapsed time is measured from the recorder's start time and shown as minutes and
                // seconds.
                long elapsed = System.currentTimeMillis() - GeoLogRecorder.getStartTime();
                String prefix = mode == paused ? "已暂停（停写）" : "记录中";
                statusText = prefix + "　" + GeoLogRecorder.getStoredCount() + " 行 · "
                        + formatDuration(elapsed);
                File base = GeoLogRecorder.getBaseDir();
                // A null base directory means the log file was not opened, and the status says so
                // in place of a file name.
                statusText += base != null ? " · " + base.getName() : " · 记录文件没开成";
                if (GeoLogRecorder.getUnlocatedCount() > 0) {
                    statusText += "\n" + GeoLogRecorder.getUnlocatedCount()
                            + " 拍没有位置，只记了值（回放画成空心三角）（"
                            + GeoLogRecorder.getLastLocation() + "）";
                }
                if (GeoLogRecorder.getSpecialCount() > 0) {
                    statusText += "\n" + GeoLogRecorder.getSpecialCount() + " 拍是低精度定位（灰点）";
                }
            }
            setTextIfChanged(customNameLabel, statusText);
        }

    }
    private static String formatDistance2(double distance) {
        // Distances below 950 are shown in whole metres, and larger ones in kilometres with two
        // decimals: 949.6 gives 950 m, while 950 gives 0.95 km and 1234 gives 1.23 km.
        if (distance < 950) {
            return Math.round(distance) + " m";
        }
        return String.format(Locale.US, "%.2f km", distance / 1000D);
    }

    // ===== 卡片列表 =====

    final void refreshCardList() {
        if (cardList == null) {
            return;
        }
        CellStatsManager stats = CellStatsManager.getInstance();
        List<CellStateTracker> trackers = stats.getScanList();
        // The card bar is hidden when there are no trackers and shown again as soon as any appear.
        if (cardRow != null) {
            cardRow.setVisibility(trackers.isEmpty() ? View.GONE : View.VISIBLE);
        }
        StringBuilder fingerprintBuilder = new StringBuilder();
        fingerprintBuilder.append(stats.selectedIndex).append('|');
        for (CellStateTracker tracker : trackers) {
            fingerprintBuilder.append(tracker.slotIndex).append(':')
                    .append(tracker.operatorName).append(';');
        }
        String fingerprint = fingerprintBuilder.toString();
        // 卡列表没变就不重建
        if (fingerprint.equals(currentFingerprint) && cardList.getChildCount() > 0) {
            return;
        }
        currentFingerprint = fingerprint;

        cardList.removeAllViews();
        for (int i = 0; i < trackers.size(); i++) {
            CellStateTracker tracker = trackers.get(i);
            boolean active = i == stats.selectedIndex;
            // The card number is slotIndex plus one when slotIndex is non-negative, otherwise the list
            // position plus one; for example, slotIndex 0 gives 卡1, and an unknown tracker at
            // position 1 gives 卡2.
            int label = (tracker.slotIndex >= 0) ? tracker.slotIndex + 1 : (i + 1);
            View button = UiFactory.createLabel(context, "卡" + label, active);
            final int index = i;
            // Each button carries its own index, so a tap selects that tracker regardless of which
            // one is active now.
            button.setOnClickListener(new IndexSelectListener(this, index));
            cardList.addView(button, UiFactory.createMarginParams());
        }
    }

    // ===== 工具 =====

    private static String formatDuration(long millis) {
        // Negative input is clamped to zero, and minutes do not wrap at an hour: 3725000 ms is
        // 3725 s and prints 62:05.
        long seconds = Math.max(0L, millis) / 1000L;
        return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    // 模拟路测
    final void updateMapOverlays() {
        // Simulated cells are passed to the map only when SimDriveTest.isShowEnabled is true and
        // the list is non-empty; otherwise the map gets null and the layer is hidden.
        if (mapView == null) {
            return;
        }
        List dots = CollectManager.listCurrentOperatorCells();
        boolean show = CollectManager.isShowEnabled(context) && dots != null && !dots.isEmpty();
        mapView.setSimulatedCells(show ? dots : null);
        mapView.setSimulatedCellsVisible(show);
    }

    /*
     * Drives an on-map cell information panel. show3 marks it pending, resets state, opens the base
     * map and calls refreshContent. refreshContent reads the current cell, the last location fix and
     * the site-data session from the CellStatsManager singleton, pushes them into mapView and chartView, and
     * writes a three-part summary text. hide clears the pending flag, so later refreshContent calls
     * return at once. Toggle chips, tab buttons and legend labels are restyled from mapView and
     * checkEngine state rather than holding their own truth. The base map lifecycle calls just forward
     * to baseMap when it exists.
     */

    /**
     * Returns the file's name, or a fixed placeholder label when f is null.
     */
    private static String fileLabelOf(File f) {
        return f == null ? "未开成" : f.getName();
    }

    /**
     * Syncs each map toggle chip's selected look with mapView's real layer flags, so the chips
     * stay right even when a layer changes without a click. The map button's caption names the
     * mode a tap would switch to. A null baseMap counts as not satellite.
     */
    final void updateStatsLabels() {
        setLabelSelected(gridButton, mapView.isGridShown(), UiFactory.GOOD, null);
        setLabelSelected(cellShapeButton, mapView.isSectorShown(), UiFactory.SHADE, null);
        setLabelSelected(neighborButton, mapView.isNeighborLinesShown(), UiFactory.ACCENT, null);
        setLabelSelected(mainNeighborButton, mapView.isServingLinesShown(), UiFactory.GOOD, null);
        setLabelSelected(followButton, mapView.isFollowEnabled(), UiFactory.GOOD, null);
        setLabelSelected(tacButton, mapView.isTacShown(), UiFactory.SHADE, null);
        boolean sat = baseMap != null && baseMap.isSatelliteEnabled();
        setLabelSelected(mapButton, sat, UiFactory.WARN, sat ? "看地图" : "看卫星");
    }

    /**
     * Returns null when the panel was built with some other Context, so callers must check the
     * result.
     */
    final MainActivity getMainActivity() {
        return context instanceof MainActivity ? (MainActivity) context : null;
    }

    /**
     * A one-shot button: it has no selected state, unlike createToggleButton, and every click just
     * runs the action.
     */
    private TextView createActionButton(String label, int color, Runnable action) {
        TextView b = UiFactory.createText(context, label, 12, color);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UiFactory.dp(12), UiFactory.dp(8), UiFactory.dp(12), UiFactory.dp(8));
        b.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 8));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    // ====================================================================
    // 数据刷新
    // ====================================================================

    /**
     * 重画各类型标签：检查中显示进度，做完后显示条数；无主占用则提示。
     */
    final void updateLegendText() {
        // The labels are not built yet, so there is nothing to update.
        if (legendLabels == null) return;
        for (int i = 0; i < legendLabels.length; i++) {
            String text;
            // Cases in priority order: a running check shows an ellipsis; a cached result shows
            // the count, with "+" when typeFull is set (type 2 with 50 hits and a full flag reads
            // "label·50+"); no current cells gives the no-serving hint; otherwise the bare label.
            if (checking) {
                text = RecordTables.ANOMALY_TYPE_LABELS[i] + " …";
            } else if (checkEngine != null &&
                    hasCachedCheck(CellStatsManager.getInstance().siteTable)) {
                text = RecordTables.ANOMALY_TYPE_LABELS[i] + "·" + checkEngine.getCount(i)
                        + (checkEngine.typeFull[i] ? "+" : "");
            } else if (currentCells().isEmpty()) {
                text = RecordTables.ANOMALY_TYPE_LABELS[i] + "（无主占用）";
            } else {
                text = RecordTables.ANOMALY_TYPE_LABELS[i];
            }
            legendLabels[i].setText(text);
        }
    }

    /** 卡片 key：当前主占用小区；没有主占用时为 null。 */
    static String currentCardName() {
        // With no serving cell there is no key, and callers get null rather than an empty string.
        CellSnapshot c = CellStatsManager.getInstance().getCurrentCell();
        return c == null ? null : CellStatsManager.cellKey(c);
    }

    /**
     * Full-width, wrap-height params; spaced adds a 6 dp bottom margin so stacked rows don't
     * touch.
     */
    private LinearLayout.LayoutParams createLayoutParams(boolean spaced) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (spaced) {
            params.bottomMargin = UiFactory.dp(6);
        }
        return params;
    }

    private static void appendSection(StringBuilder line, String section) {
        if (line.length() > 0) {
            line.append("　· ");
        }
        line.append(section);
    }

    /** 「邻区连线」标签后面这一整串：把已关 / 没检测到 / 没定位到 / 已停读取都说成一句人话 */
    private String buildNeighborLine(CellSnapshot c, CellStatsManager tracker) {
        // The checks run in order: replay, no serving cell, lines switched off, none lit, then the
        // count line. Replay comes first because recorded data has only a neighbor count and no
        // per-neighbor identities.
        if (mapView.isReplaying()) return "邻区连线：回放态不画（记录里只有「邻区数」一列，没有逐个邻区的身份与读数）";
        if (c == null) return "邻区连线：—";                          // 没主占用
        if (!mapView.isNeighborLinesShown())
            return "邻区连线：已关（本来可画 " + mapView.getAvailableNeighborLineCount() + " 条）　→ 点上方「地图管理」→「邻区连线」";
        // lit is the lines drawn now, reported is the cell's own neighbor count, and offline is
        // the neighbors the map could not place.
        int lit = mapView.getDrawnNeighborLineCount(), reported = c.unregisteredCount, offline = mapView.getUnlocatedNeighborCount();
        // With nothing lit, the text tells apart three cases: no neighbors reported, some reported
        // but unplaced, and none of them placeable.
        if (lit == 0) {                                                 // 开了但此刻一条也没亮
            if (reported <= 0) return "邻区连线：本机未检测到邻区";
            if (offline > 0)
                return "邻区连线：检测到 " + reported + " 个邻区，" + describeMatches(offline, mapView.getNeighborLookupCount());
            return "邻区连线：检测到 " + reported + " 个邻区，但一个都定位不到（工参里没有这条，或该行没有经纬度）";
        }
        StringBuilder sb = new StringBuilder();
        int matchedPci = mapView.getMaxNeighborLines();
        sb.append("邻区连线 ").append(lit);
        // "/reported" appears only when the cell reports more neighbors than the map's line cap.
        // With lit 4, cap 6 and 9 reported, it reads "邻区连线 4/9 条"; with 5 reported, "邻区连线 4 条".
        if (reported > matchedPci) sb.append("/").append(reported);
        sb.append(" 条");
        int activeNow = mapView.getPciMatchedLineCount();
        if (activeNow > 0)
            sb.append("，").append(activeNow).append(" 条按 PCI 匹配");
        int stale = mapView.getStaleNeighborCount();
        if (stale > 0)
            sb.append("；其中 ").append(stale).append(" 个本轮未上报 ").append(DiagPointSwitch.currentMetricName());
        if (offline > 0) sb.append("；另有 ").append(describeMatches(offline, mapView.getNeighborLookupCount()));
        // The stopped-service note is appended last, so it follows any stale or unplaced counts.
        if (!tracker.isServiceRunning()) sb.append("；已停止读取，连线与读数定格");
        return sb.toString();
    }

    /**
     * Tab buttons start unselected; updateTab later overrides their text, color and background.
     */
    private TextView createMetricButton(String label, int accent, Runnable action) {
        return createToggleButton(label, accent, false, action);
    }

    /**
     * Adds a spacer and then a full-width pill that dismisses the given dialog. It must be called
     * after the dialog's content rows, since it appends to root.
     */
    private void addCloseButton(LinearLayout root, Dialog dialog) {
        root.addView(UiFactory.createVerticalSpacer(context, 10));

        TextView close = UiFactory.createText(context, "关闭", 13, UiFactory.TEXT_PRIMARY);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
        close.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Treats null and empty alike, so blank fields show a dash.
     */
    private String orDash(String text) {
        return text == null || text.isEmpty() ? "—" : text;
    }

    /**
     * On click, the selected flag is flipped and restyled before the action runs, so the action
     * sees the new state through isSelected().
     */
    private TextView createToggleButton(String label, int accent, boolean on, Runnable action) {
        TextView b = UiFactory.createText(context, label, 11.5f, UiFactory.TEXT_SECONDARY);
        b.setPadding(UiFactory.dp(7), UiFactory.dp(6), UiFactory.dp(7), UiFactory.dp(6));
        b.setSelected(on);
        styleChip(b, on, accent);
        b.setOnClickListener(v -> {
            b.setSelected(!b.isSelected());
            styleChip(b, b.isSelected(), accent);
            action.run();
        });
        return b;
    }

    /**
     * Full screen hides the network row and the bottom bar, and the button caption then names the
     * way back.
     */
    private void applyFullScreen() {
        int vis = fullScreen ? View.GONE : View.VISIBLE;
        if (topBar != null) topBar.setVisibility(vis);
        if (bottomBar2 != null) bottomBar2.setVisibility(vis);
        if (fullScreenButton != null) {
            fullScreenButton.setText(fullScreen ? "恢复" : "全屏");
            fullScreenButton.setTextColor(fullScreen ? UiFactory.WARN : UiFactory.SHADE);
        }
        if (controller != null) controller.setChromeHidden(fullScreen);
        updateLayoutMargins();
        // Posted, so mapView is cycled through hidden and shown only after the visibility and
        // margin changes queued above are handled.
        chipFrame.post(() -> {
            mapView.onPanelHidden();
            mapView.onPanelShown();
        });
    }

    /**
     * A toggle in the accent color that starts unselected.
     */
    private TextView createPlainButton(String label, Runnable action) {
        return createToggleButton(label, UiFactory.ACCENT, false, action);
    }

    // ====================================================================
    // Tab 切换
    // ====================================================================

    private void updateTab(int mode, boolean open) {
        // A missing button array or an out-of-range mode is ignored instead of throwing.
        if (tabButtons == null || mode < 0 || mode >= tabButtons.length) return;
        TextView b = tabButtons[mode];
        // Open gives an up arrow, white text and the mode's color pill; closed gives a down arrow
        // on the panel color.
        b.setText(categoryNames[mode] + (open ? "　▴" : "　▾"));
        b.setTextColor(open ? 0xFFFFFFFF : UiFactory.TEXT_PRIMARY);
        b.setBackground(open ? UiFactory.solidRound(modeColor(mode), 999)
                : UiFactory.solidRound(UiFactory.PANEL_COLOR, 999));
    }

    // ====================================================================
    // 暂停 / 继续 切换
    // ====================================================================

    final void togglePauseRecording() {
        // REC pauses the controller. PAUSED only shows a message chosen by
        // controller.resumeRecording(). Other states show nothing, and the status is always redrawn.
        if (GeoLogRecorder.getState() == RecordState.REC) {
            controller.pauseRecording();
            showToast("已暂停（文件留着，点「继续」接着记）");
        } else if (GeoLogRecorder.getState() == RecordState.PAUSED) {
            if (!controller.resumeRecording()) {
                showToast("这条记录已经结束了，请重新「开始」");
            } else {
                showToast("继续记录");
            }
        }
        refreshRecordingStatus();
    }

    // ====================================================================
    // 底图生命周期
    // ====================================================================

    public void pauseMap() { if (baseMap != null) baseMap.onPause(); }

    /**
     * Forwards only when baseMap was created; refreshContent reports a null baseMap as the map not
     * being enabled.
     */
    public void resumeMap() {
        if (baseMap != null) baseMap.onResume();
    }

    public void stopMap() {
        if (baseMap != null) {
            baseMap.destroy();
        }
    }

    // ====================================================================
    // 公共接口
    // ====================================================================

    public void refreshContent() {
        // Nothing is computed while the panel is hidden; show3 sets the flag before calling here.
        if (!hasPending) return;
        CellStatsManager tracker = CellStatsManager.getInstance();
        CellSnapshot live = tracker.getCurrentCell();
        // With no recorder, loc is null, and the summary reports location as off.
        GnssSnapshot loc = tracker.recorder == null ? null : tracker.recorder.getSnapshot();

        ActiveSession siteTable = tracker.siteTable;
        // The card list and the map are refreshed before overlays and labels, and the summary text
        // is built last from the same snapshot.
        refreshCardList();
        mapView.update(siteTable, live, loc, tracker.getCurrentSamples(), tracker.batteryLevel);
        updateMapOverlays();

        refreshSignalLabels();
        updateStatsLabels();
        refreshRecordingStatus();
        refreshInfoPanel();

        if (chartView != null) {
            // With no live cell the chart is cleared but still shows the status hint.
            if (live == null) {
                chartView.setData(null, statusHint(tracker));
            } else {
                // Refills the one reused series from the live cell's histories, with
                // MAX_CHART_POINTS as the limit.
                CardSeries.fillFromLists(series, live.describeSlot(), "本卡", live.rsrpLteList, live.rsrpNrList,
                        live.sinrLteList, live.sinrNrList,
                        live.timeList, live.cellKeyList, live.flagList, live.noSignalStable, MAX_CHART_POINTS);
                chartView.setData(series, statusHint(tracker));
            }
        }

        // —— 摘要文字：第一行状态，第二行明细，第三行提醒 ——
        StringBuilder status = new StringBuilder();
        // These become up to three lines (status, neighbor detail, warnings), and empty ones are
        // dropped when joined.
        StringBuilder neighbor = new StringBuilder();
        StringBuilder warning = new StringBuilder();

        // ▸ 工参：未导入时提示导入入口
        if (siteTable == null || siteTable.isEmpty()) {
            status.append("工参：未导入　→ 点上方「工参管理」→「导入工参」");
            if (siteTable != null && !siteTable.sourceName.isEmpty())
                status.append("（").append(siteTable.sourceName).append("）");
        }

        // ▸ 定位：来源与新鲜度
        if (loc == null) {
            appendSection(status, "定位：未开启");
        } else if (!loc.hasFix) {
            appendSection(status, "无定位（本机未上报）");
        } else {
            // "gps" maps to GPS and "network" to 网络, ignoring case. Other providers pass through
            // as they are, and null or empty means no provider text.
            String provider = loc.fixProvider == null || loc.fixProvider.isEmpty() ? ""
                    : ("gps".equalsIgnoreCase(loc.fixProvider) ? "GPS"
                    : "network".equalsIgnoreCase(loc.fixProvider) ? "网络" : loc.fixProvider);
            long age = loc.fixTimeMillis > 0 ? System.currentTimeMillis() - loc.fixTimeMillis : -1;
            // Timestamp cases: missing (0 or less); more than 2 s ahead of the device clock (age
            // -5300 ms reads as 5 s ahead); otherwise normal age text.
            if (loc.fixTimeMillis <= 0) {
                appendSection(status, provider.isEmpty() ? "定位（时间戳未上报，无法判新鲜度）"
                        : "定位（" + provider + "，时间戳未上报，无法判新鲜度）");
            } else if (age < -2000) {                 // 定位时刻比本机时钟快
                appendSection(status, "定位（" + (provider.isEmpty() ? "" : provider + "，")
                        + "时刻比本机时钟快 " + (-age / 1000) + " 秒，新鲜度不可判　→ 校对系统时间）");
            } else {
                // Under 1000 ms reads as "just now", and small negative ages down to -2000 count
                // too. Otherwise whole seconds are shown, so 4700 ms reads "4 秒前".
                String freshness = age < 1000 ? "刚刚" : (age / 1000) + " 秒前";
                // The stale note is added only when age passes LocationTracker's threshold.
                String stale = age > GnssSink.refreshThresholdMs() ? "已超 5 秒未刷新" : "";
                String detail = provider.isEmpty() ? stale
                        : (stale.isEmpty() ? provider : (provider + "，" + stale));
                appendSection(status, detail.isEmpty() ? "定位 " + freshness
                        : ("定位 " + freshness + "（" + detail + "）"));
            }
        }

        // ▸ 服务小区
        appendSection(status, servingCellText(live));

        // ▸ 专题定位
        if (mapView.isTopicLocating()) {
            appendSection(status, "专题定位（不自动回手机位置）");
        }

        // ▸ 图上显示的 4G/5G 工参
        if (siteTable != null && !siteTable.isEmpty()) {
            // has4G drives the 4G part and exporting the 5G part. has4G alone with lastNetType
            // "4G" gives "显示 4G*", and both flags give "显示 4G+5G".
            if (has4G || exporting) {
                StringBuilder merged = new StringBuilder("显示 ");
                if (has4G) merged.append("4G");
                if (has4G && exporting) merged.append("+");
                if (exporting) merged.append("5G");
                // 当前网络类型在显示之列时加 *
                if (!lastNetType.isEmpty() &&
                        ((exporting && "5G".equals(lastNetType)) || (has4G && "4G".equals(lastNetType))))
                    merged.append("*");
                appendSection(status, merged.toString());
            } else {
                // With site data loaded but neither type shown, this goes to the warning line, not
                // the status line.
                appendSection(warning, "未勾 4G/5G，图上没有工参可点　→ 点「地图管理」→「4G」「5G」");
            }
        }

        // ▸ 视野
        double sightM = mapView.getViewRange();
        // A view range of 0 or less leaves out the view section entirely.
        if (sightM > 0 && mapView.isReplaying()) { // 回放态
            appendSection(status, "视野 " + formatDistance2(sightM) + "（回放态：相机跟随回放进度，以回放点为心、半径 1 km 取景，不跟随手机位置）");
        } else if (sightM > 0) {
            // The default-range note appears only when the view is off by more than max(2 m, 1% of
            // default). With a default of 800 the tolerance is 8, so 805 stays silent and 820 is
            // noted.
            double rDefault = mapView.getDefaultViewRange();       // 默认视野
            double rResidence = mapView.getDwellViewRange();       // 驻留视野
            StringBuilder line = new StringBuilder("视野 " + formatDistance2(sightM));
            // Manual adjustment wins over the other notes; with follow on, the text says the view
            // returns to default after 5 s idle.
            if (mapView.isViewManuallyAdjusted()) {
                line.append("（已手动调整");
                if (mapView.isFollowEnabled()) line.append("，").append(
                        5L).append(" 秒无操作自动回到默认 ")
                        .append(formatDistance2(rDefault));
                else line.append("，跟随已关：视野不会自动移动");
                line.append("）");
            } else if (Double.isNaN(rResidence)) {
                line.append("（算不出驻留距离，取 ").append(formatDistance2(500)).append(" 窗口）");
            } else if (Math.abs(sightM - rDefault) > Math.max(2, rDefault * 0.01))
                // 当前视野偏离默认口径时说出来
                line.append("（当前默认口径 ").append(formatDistance2(rDefault))
                        .append(mapView.isFollowEnabled() ? "，跟随重算时生效"
                                : "，跟随已关，不会自动重算")
                        .append("）");
            appendSection(status, line.toString());
        }

        // ▸ 底图：未启用 / 鉴权失败 / 未加载
        if (baseMap == null) {
            // A null baseMap is reported as no key configured, plus any keyHint.
            appendSection(warning, "底图未启用：未配 Key" + keyHint);
        } else if (baseMap.isFallbackNeeded()) {
            // 有效错误码 > 0 才说鉴权失败
            int authErr = SentinelMapController.unsetValue();
            // Only a positive code gives the authorization message, and a null meaning falls back
            // to the generic key mismatch text.
            if (authErr > 0) {
                String meaning = SentinelMapController.errorMessageForCode(authErr);
                appendSection(warning, "底图未授权（鉴权 "
                        + authErr + "）：" + (meaning == null ? ("Key 与包名/SHA1 不匹配") : meaning));
            } else {
                appendSection(warning, "底图未加载：Key 无效或与包名/SHA1 不匹配（全量日志过滤 authErrLog 看 INVALID_USER_KEY 之类）");
            }
        }

        appendSection(status, DiagPointSwitch.describeState(tracker.isServiceRunning()));

        // 录盘状态
        appendSection(status, !tracker.recording ? "未记录（不落盘）"
                : tracker.paused ? "已暂停（文件留着）" : "记录中（落盘）");

        // The neighbor line holds signal points, the serving-cell link and neighbor lines, in that
        // order.
        appendSection(neighbor, describeSignalPoints(live, tracker));
        appendSection(neighbor, mainCellLinkText());
        appendSection(neighbor, buildNeighborLine(live, tracker));

        // The last simulated import summary is appended as one more neighbor-line section.
        String lastImport = simulatedImportSummary();
        appendSection(neighbor, lastImport);

        StringBuilder summary = new StringBuilder(status);
        // A newline is added only between non-empty parts, so the text never starts with a blank
        // line.
        if (neighbor.length() > 0) summary.append(summary.length() > 0 ? "\n" : "").append(neighbor);
        if (warning.length() > 0) summary.append(summary.length() > 0 ? "\n" : "").append(warning);
        cellSummary.setText(summary.toString());
        refreshInfo();
    }

    public View getRootView() {
        return chipFrame;
    }

    public void show3() {
        // Set first so that refreshContent below does not return early.
        hasPending = true;
        chipFrame.setVisibility(View.VISIBLE);
        chipFrame.bringToFront();
        resetTabs();
        initOnce();
        openBaseMapIfNeeded();
        refreshNetworkMode();
        refreshContent();
        mapView.onPanelShown();
        // 布局完成后再启动底图
        chipFrame.post(() -> startMap());
        onShown();
    }

    /** 面板显示后的钩子，这里不做事。 */
    void onShown() {}

    public void hide() {
        // Clearing the flag makes refreshContent a no-op. Leaving full screen first restores the
        // hidden rows for the next show.
        hasPending = false;
        setFullScreen(false);
        chipFrame.setVisibility(View.GONE);
        if (mapView != null) mapView.onPanelHidden();
    }

    public boolean isShowing() {
        return hasPending;
    }

    public void showToast(String msg) {
        // Uses the long duration, since many messages tell the user what to tap next.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** 启动底图 */
    public void startMap() {
        // Called through a post from show3; does nothing when no base map was set up.
        if (baseMap != null) baseMap.onResume();
    }

    // ====================================================================
    // 文件导入
    // ====================================================================

    /**
     * 用户挑了一份文件回来 → 读不了就提示，否则切到它。
     */
    public void onFileLoaded(RecordGroup group) {
        // A null group is ignored silently; an invalid one shows its error and stops.
        if (group == null) return;
        if (!group.isValid()) {
            showToast("读不了这份文件：" + group.error);
            return;
        }
        // Assumes a valid group holds at least one item. The first becomes the current card and
        // the optional second is passed as next, or null.
        CellSnapshot3 cur = group.items.get(0);
        CellSnapshot3 next = group.items.size() > 1 ? group.items.get(1) : null;
        loadRecords(cur, next);
    }

    /*
     * Builds and refreshes the map screen's Android views: a bottom bar for recording and playback, a
     * floating playback info footer, the selection info panel, and the rows shown in site and cell
     * pick dialogs. Fields hold shared state: buildControls and buildFooter create the views, and
     * refreshInfoPanel, seekTo, cycleSpeed and setProgressValue later update them, checking for null
     * views first so they can run before the views exist. Recording goes through controller.startCollection and
     * reports the outcome through showToast. Playback keeps distanceDone and the 0–1000 seek bar in
     * step. Most setters compare before writing so unchanged values cause no view update.
     */

    final void startRecording(String name) {
        // A null result means no recording file could be created; the status is still refreshed so
        // the buttons show that nothing started.
        RecordTarget started = controller.startCollection(name);
        if (started == null) {
            showToast("记录文件建不出来（存储或权限）—— 本次记录没有开始");
            refreshRecordingStatus();
            return;
        }
        // The message lists the title, the name prefix if there is one, the file path, any sources
        // that failed to open, and a warning when the cell reading service is not running.
        StringBuilder builder = new StringBuilder();
        builder.append("开始记录　");
        builder.append(started.stamp);
        if (!started.prefix.isEmpty()) {
            builder.append("　名字前缀「");
            builder.append(started.prefix);
            builder.append("」");
        }
        builder.append("\n记录文件 ");
        builder.append(fileLabelOf(started.file));
        if (!started.entries.isEmpty()) {
            builder.append("\n注意：");
            builder.append(joinNames(started.entries));
            builder.append(" 没开成（见状态行）");
        }
        builder.append("\n1 秒 1 拍，两张卡各一行（位置 + 信号）");
        if (!CellStatsManager.getInstance().isServiceRunning()) {
            builder.append("\n（本机读数当前没在跑，位置与值可能要等一会儿才有）");
        }
        showToast(builder.toString());
        refreshRecordingStatus();
    }

    final void updateMergeLabel(TextView mergeLabel, int size) {
        if (mergeLabel == null) return;
        // Fewer than two selections adds the hint that merging needs at least two and uses chip
        // style 2 instead of 0; for example, size 1 gives style 2 and size 3 gives style 0.
        mergeLabel.setText(size < 2 ? "合并已选 " + size + " 条（至少两份）" : "合并已选 " + size + " 条");
        UiFactory.styleChip(mergeLabel, size >= 2 ? 0 : 2);
    }

    private String statusHint(CellStatsManager state) {
        // Tells apart a stopped service (the app went to the background) from a running service
        // whose chart has no measurement chosen.
        if (!state.isServiceRunning()) {
            return "当前未读取状态数据（退到后台了）　→ 回到 App 即恢复";
        }
        return "正在读取，但曲线未打点　→ 点上方「测量量」→ RSRP / SINR";
    }

    // True while the listed cells still belong to the same topology, card and cell set.
    private boolean isSameSelection(ActiveSession cell) {
        // Checks run from cheapest to most costly: topology identity, then the card key, then the
        // joined entry keys of the current slices compared with cardName; an empty cardName never
        // matches, so a fresh state always counts as changed.
        if (checkedTopology != cell) {
            return false;
        }
        if (lastKeyHash != cardKey(CellStatsManager.getInstance().getCurrentCell())) {
            return false;
        }
        if (cardName.isEmpty()) return false;
        return TrafficTracker.joinEntryKeys(currentCells()).equals(cardName);
    }

    private String mainCellLinkText() {
        if (!mapView.isMainLinkEnabled()) {
            return "主小区连线：已关　→ 点上方「地图管理」→「主小区连线」";
        }
        String diag = mapView.describeMainLink();
        // A null from describeMainLink means there is nothing to report, which gives an empty
        // line.
        return diag == null ? "" : "主小区连线：没画出来，" + diag;
    }

    private List currentCells() {
        return CellStatsManager.getInstance().getSortedSlices();
    }

    private TextView makeButton(String text, int color, Runnable onClick) {
        TextView btn = UiFactory.createText(context, text, 11.5f, color);
        btn.setPadding(UiFactory.dp(7), UiFactory.dp(6), UiFactory.dp(7), UiFactory.dp(6));
        btn.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999));
        btn.setOnClickListener(new RunnableClickListener5(this, onClick));
        return btn;
    }

    /**
     * Safe to call before buildControls has created the seek bar; a value equal to the current
     * progress is not written again.
     */
    private void setProgressValue(int val) {
        if (seekBar == null) return;
        if (seekBar.getProgress() == val) {
            return;
        }
        seekBar.setProgress(val);
    }

    /* Shows the playback info panel only while a track is being played back. */
    private void refreshInfoPanel() {
        // Returns early until buildFooter has created the footer.
        if (footerLayout == null || mapView == null) return;
        if (!mapView.hasPlayback()) {
            setViewVisible(footerLayout, false);
            return;
        }
        setViewVisible(footerLayout, true);
        // infoText1 shows buildSignalStats(false) and infoText2 shows buildSignalStats(true); only
        // text that changed is written.
        setTextIfChanged(infoText1, buildSignalStats(false));
        setTextIfChanged(infoText2, buildSignalStats(true));
    }

    /**
     * The bar stacks three parts: the action row with start, pause and stop plus the ask-name
     * toggle, a hidden playback row, and a hidden hint badge. It must run before any method that
     * reads these view fields.
     */
    private void buildControls() {
        bottomBar2 = UiFactory.createVerticalLayout(context);
        bottomBar2.setBackgroundColor(UiFactory.OVERLAY_COLOR);
        int pad = UiFactory.dp(8);
        bottomBar2.setPadding(pad, UiFactory.dp(6), pad, UiFactory.dp(6));

        // Row 1: action buttons  (Start / Pause / Stop)
        headerRow = UiFactory.createRow(context);
        startButton = makeButton("● 开始记录", UiFactory.GOOD, new SchedulerTask(this));
        pauseButton = makeButton("‖ 暂停", UiFactory.WARN, new StopTask(this));
        stopButton = makeButton("■ 停止", UiFactory.BAD, new ResumeTask(this));
        headerRow.addView(startButton);
        headerRow.addView(pauseButton);
        headerRow.addView(stopButton);
        
        // The toggle starts from the stored int preference; the default 0 means off.
        askNameOnSave = ConfigPrefs.getInt(context, CUSTOM_NAME_KEY, 0) != 0;
        askNameToggle = UiFactory.createTextPill(context,"自定义命名", askNameOnSave, 11f);
        askNameToggle.setOnClickListener(new CustomNameClickListener(this));
        LinearLayout.LayoutParams askNameParams = UiFactory.createMarginParams();
        askNameParams.leftMargin = UiFactory.dp(6);
        headerRow.addView(askNameToggle, askNameParams);
        
        customNameLabel = UiFactory.createText(context, "", 10f, UiFactory.TEXT_SECONDARY);
        customNameLabel.setPadding(UiFactory.dp(8), 0, 0, 0);
        // Zero width with weight 1 lets the label take whatever row width is left.
        headerRow.addView(customNameLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bottomBar2.addView(headerRow);

        // Row 2: playback content
        contentRow = UiFactory.createRow(context);
        // The playback row and the card button stay hidden until other code shows them.
        contentRow.setVisibility(View.GONE);
        cellView = makeButton("▶ 播放", UiFactory.GOOD, new ProbeTask(this));
        speedButton = makeButton("×" + playbackSpeed, UiFactory.ACCENT, new ResetTask(this));
        exitPlaybackButton = makeButton("退出回放", UiFactory.TEXT_PRIMARY, new DiagUpdateRunnable(this));
        cardLabel = makeButton("看卡2", UiFactory.ACCENT, new UpdateRunnable(this));
        cardLabel.setVisibility(View.GONE);

        seekBar = new SeekBar(context);
        // A range of 0..1000 means progress is per mille of the playback duration, matching the
        // scaling in seekTo.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
        contentRow.addView(cellView);
        contentRow.addView(cardLabel);
        contentRow.addView(speedButton);
        contentRow.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        contentRow.addView(exitPlaybackButton);
        bottomBar2.addView(contentRow);

        hintBadge = UiFactory.createText(context, "", 10f, UiFactory.TEXT_SECONDARY);
        hintBadge.setVisibility(View.GONE);
        bottomBar2.addView(hintBadge);
        bottomBar2.addOnLayoutChangeListener(new LayoutChangeListener(this));
    }

    /**
     * An active tab gets accent text and a 1-wide accent border; an inactive tab gets primary text
     * and a 0.5-wide border.
     */
    static void applyTabStyle(TextView tab, boolean active) {
        if (tab == null) return;
        tab.setTextColor(active ? UiFactory.ACCENT : UiFactory.TEXT_PRIMARY);
        tab.setBackground(active
                ? UiFactory.roundedBox(UiFactory.ACCENT_BACKGROUND, 16, UiFactory.ACCENT, 1)
                : UiFactory.roundedBox(UiFactory.PANEL_COLOR, 16, UiFactory.BORDER_COLOR, 0.5f));
    }

    private View buildSiteRow(MeasureRecord site, double resolution, Dialog dialog) {
        ActiveSession siteTable = CellStatsManager.getInstance().siteTable;
        SiteInfo spec = MapView.pciLayer(site);
        // The site counts as indoor when the provider text of its PCI-layer spec contains 室内; the
        // RAT flags come from item names NR and LTE.
        boolean indoor = spec != null && spec.provider.contains("室内");
        boolean has5g = false, has4g = false;
        for (int i = 0; i < site.items.size(); i++) {
            SiteInfo n = (SiteInfo) site.items.get(i);
            if ("NR".equals(n.name)) has5g = true;
            else if ("LTE".equals(n.name)) has4g = true;
        }
        // The link count uses the site table's neighbours of the site when a topology is loaded,
        // and otherwise the site's own items.
        int links = ((siteTable == null ? site.items : siteTable.sitesOf(site.note)) ).size();
        // Both NR and LTE give 5G+4G, one alone gives that one, and neither gives a dash.
        String rat = has5g && has4g ? "5G+4G" : has5g ? "5G" : has4g ? "4G" : "—"; 
        
        LinearLayout block = UiFactory.createVerticalLayout(context);
        block.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 8));
        int pad = UiFactory.dp(10);
        block.setPadding(pad, pad, pad, pad);
        block.setClickable(true);
        block.setFocusable(true);
        
        LinearLayout headerRow = UiFactory.createRow(context);
        TextView name = UiFactory.createText(context, site.note, 14f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(name);
        headerRow.addView(name);
        headerRow.addView(UiFactory.createText(context, "　" + rat + "　" + (indoor ? "室分" : "宏站") + " · " + links + " 小区",
                11f, has5g ? UiFactory.ACCENT : UiFactory.GOOD));
        headerRow.addView(new android.view.View(context), new LinearLayout.LayoutParams(0, 1, 1));
        // site.value is scaled by resolution and rounded to metres; for example, 12.3 × 10.0 gives
        // 123 m.
        headerRow.addView(UiFactory.createText(context, Math.round(site.value * resolution) + " m", 11f, UiFactory.TEXT_SECONDARY));
        block.addView(headerRow);
        if (siteTable != null) {
            // Uses lookupName when the site record has no name; the subtitle is added only when it
            // differs from the site's note.
            String subtitle = siteTable.nameSummary(site.note).name;
            if (subtitle == null) subtitle = siteTable.shortName(site.note);
            if (!subtitle.equals(site.note)) {
                block.addView(UiFactory.createText(context, subtitle, 11f, UiFactory.TEXT_SECONDARY));
            }
        }
        block.setOnClickListener(new DialogItemClickListener(this, dialog, site));
        return block;
    }

    /**
     * The footer floats at the top right, 200dp down; monospace text keeps fixed-width columns
     * aligned between the two info lines.
     */
    private void buildFooter() {
        footerLayout = UiFactory.createVerticalLayout(context);
        footerLayout.setBackgroundColor(UiFactory.OVERLAY_COLOR);
        int pad = UiFactory.dp(8);
        footerLayout.setPadding(pad, pad, pad, pad);
        infoText1 = UiFactory.createText(context, "", 9.5f, UiFactory.TEXT_PRIMARY);
        Typeface mono = Typeface.MONOSPACE;
        infoText1.setTypeface(mono);
        infoText2 = UiFactory.createText(context, "", 9.5f, UiFactory.TEXT_PRIMARY);
        infoText2.setTypeface(mono);
        infoText2.setPadding(0, UiFactory.dp(6), 0, 0);
        footerLayout.addView(infoText1);
        footerLayout.addView(infoText2);
        footerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        footerParams.topMargin = UiFactory.dp(200);
        footerParams.rightMargin = UiFactory.dp(8);
    }

    private View buildCellRow(CellRecord2 site, Dialog dialog, boolean[] selected) {
        LinearLayout block = UiFactory.createVerticalLayout(context);
        block.setPadding(UiFactory.dp(8), UiFactory.dp(8), UiFactory.dp(8), UiFactory.dp(8));
        block.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 16));
        
        // A missing or empty plmn shows a placeholder. A non-empty cellId adds the prefix 5G when
        // it is NR and 4G otherwise.
        String title = site.plmn == null || site.plmn.isEmpty() ? "(无站号)" : site.plmn; 
        if (!site.cellId.isEmpty()) {
            title = ("NR".equals(site.cellId) ? "5G " : "4G ") + title; 
        }
        // A NaN bearing adds nothing. With code 2 the bearing is a signed offset from the mean, so
        // −35.6 shows as below the mean by 35 m because the int cast truncates. Otherwise it is a
        // distance, so 850 shows as 850 m and 1234 as 1.23 km.
        if (!Double.isNaN(site.bearing)) {
            title += site.code == 2 
                    ? "　" + (site.bearing >= 0 ? "高出均值 " : "低于均值 ") + Math.abs((int) site.bearing) + " m"
                    : "　相距 " + (site.bearing < 1000 ? Math.round(site.bearing) + " m" : String.format(Locale.US, "%.2f km", site.bearing / 1000)); 
        }
        
        if (site.carrier != null && !site.carrier.isEmpty()) {
            title = title + "　↔ " + site.carrier; 
        }

        TextView titleView = UiFactory.createText(context, title, 12f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(titleView);
        block.addView(titleView);

        if (site.label != null && !site.label.isEmpty()) {
            block.addView(UiFactory.createText(context, site.label, 10f, UiFactory.TEXT_SECONDARY));
        }

        block.setOnClickListener(new LocateConfirmClickListener(this, selected, dialog, site));
        return block;
    }

    private String formatNumber(double d) {
        // Whole numbers print without decimals: 20.0 gives 20 and 2.25 gives 2.3. Locale.US keeps
        // the dot as the decimal separator.
        return d == Math.floor(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.1f", d);
    }

    private String bandwidthText(SiteInfo c) {
        // Prefers the numeric bandwidth, then the label text, and otherwise a note that the
        // parameter table has no bandwidth column.
        return !Double.isNaN(c.distance) ? formatNumber(c.distance) + " MHz"
                : !c.label.isEmpty() ? c.label
                : "工参未提供（该工参表无带宽列）"; 
    }

    final void refreshInfo() {
        ActiveSession siteTable = CellStatsManager.getInstance().siteTable;
        SiteInfo site = mapView.selectedCell();
        String key = "";
        // With nothing selected, the panel is hidden only if it is still showing (8 is View.GONE),
        // so repeated calls do no view work.
        if (site == null && mapView.selectedSite() == null && !mapView.isSelfSelected()) { 
            lastKey = null;
            if (anchorView.getVisibility() != 8) {
                hintLabel.setText("");
                hideChipFlow();
                infoLabel.setVisibility(8);
                anchorView.setVisibility(8);
                updateLayoutMargins();
            }
            return;
        }
        // Self takes priority over a site, and a site over a cell, when more than one is set.
        if (mapView.isSelfSelected()) {
            key = "me";
        } else if (mapView.selectedSite() != null) {
            key = "site:" + mapView.selectedSite(); 
        } else if (mapView.selectedCell() != null) {
            key = "cell:" + mapView.selectedCell().key(); 
        }
        // Only a change of selection scrolls back to the top, so periodic refreshes keep the
        // user's scroll position.
        if (!key.equals(lastKey)) { 
            lastKey = key;
            if (scrollView != null) scrollView.scrollTo(0, 0);
        }
        hintLabel.setText(describeCell(siteTable));
        refreshChips(siteTable);
        
        // 0 is View.VISIBLE; margins are recomputed only when visibility actually changes.
        if (anchorView.getVisibility() != 0) { 
            anchorView.setVisibility(0);
            updateLayoutMargins();
        }
    }

    // Key of the card a cell list belongs to; 0 when no card is known.
    private static int cardKey(CellSnapshot reading) {
        if (reading == null) {
            return 0;
        }
        String primary = reading.operatorName;
        // Uses primaryName unless it is null or blank, and otherwise secondaryName.
        return ActiveSession.carrierOf(primary != null && !primary.trim().isEmpty() ? reading.operatorName : reading.operatorCode);
    }

    final void seekTo(int index) {
        // Missing tracks and out-of-range indices are ignored; a valid seek always pauses
        // playback.
        if (mapView != null && mapView.hasRecord()) {
            CellSnapshot3 track = mapView.getReplay();
            if (track != null && index >= 0 && index < track.cells.size()) {
                isPlaying = false;
                mainHandler.removeCallbacks(hideRunnable);
                long duration = replayTotalTime();
                // The offset from the track start is clamped to 0..duration. Progress is per
                // mille: duration 600000 with offset 150000 gives 250. A zero duration gives
                // progress 0.
                long offset = track.cells.get(index).timestampMs - track.startMillis;
                if (offset < 0L) {
                    offset = 0L;
                }
                distanceDone = duration > 0L && offset > duration ? duration : offset;
                mapView.seekToIndex(index);
                setProgressValue(duration > 0L ? (int) Math.round(distanceDone * 1000.0 / duration) : 0);
                refreshPlaybackInfo();
                refreshInfoPanel();
            }
        }
    }

    private String cellLabel(SiteInfo cell) {
        // Band and PCI are added only when known, and a pci below 0 means absent; for example,
        // band n78 and pci 12 give "<name> n78 PCI12".
        StringBuilder builder = new StringBuilder(orDash(cell.suffix));
        if (!cell.type.isEmpty()) {
            builder.append(' ');
            builder.append(cell.type);
        }
        if (cell.mobileNetworkCode >= 0) {
            builder.append(" PCI");
            builder.append(cell.mobileNetworkCode);
        }
        return builder.toString();
    }

    private void resetTabs() {
        // Empties and hides the tab container and deselects every tab, then recomputes margins
        // because the container's height changed.
        selectedIndex = 0;
        ViewGroup group = container;
        if (group != null) {
            group.removeAllViews();
            container.setVisibility(8);
        }
        if (tabButtons != null) {
            for (int i = 0; i < tabButtons.length; i++) {
                updateTab(i, false);
            }
        }
        updateLayoutMargins();
    }

    private String servingCellText(CellSnapshot reading) {
        if (reading == null) {
            return "服务小区：—";
        }
        String slot = reading.describeSlot();
        // Tells apart a serving cell that was not reported, with a note on what is missing, from
        // one that was reported without any identifier.
        if (!reading.hasResult) {
            return "[" + slot + "] 服务小区本机未上报（" + DisplayFormat.operatorName(reading) + "）";
        }
        String cellId = reading.getCellIdLong();
        return "[" + slot + "] 服务小区 " + (cellId.isEmpty() ? "未上报标识（连 PCI 都没有）" : cellId);
    }

    // counts: pure 4G, 4G/5G co-sited, pure 5G, undetermined
    private String countLine(String label, int[] counts) {
        StringBuilder builder = new StringBuilder();
        builder.append("    ");
        builder.append(label);
        builder.append(" ");
        // The total is the sum of all four counts; the undetermined term appears only when it is
        // nonzero, so {3,2,1,0} gives a total of 6 with three terms.
        builder.append(counts[0] + counts[1] + counts[2] + counts[3]);
        builder.append(" = 纯4G ");
        builder.append(counts[0]);
        builder.append(" + 4G/5G共址 ");
        builder.append(counts[1]);
        builder.append(" + 纯5G ");
        builder.append(counts[2]);
        if (counts[3] > 0) {
            builder.append(" + 制式未判出 ");
            builder.append(counts[3]);
        }
        return builder.append("\n").toString();
    }

    private void setEnabledAlpha(TextView view, boolean enabled) {
        if (view == null) {
            return;
        }
        if (view.isEnabled() != enabled) {
            view.setEnabled(enabled);
        }
        // Disabled views drop to alpha 0.38; both the enabled flag and the alpha are written only
        // when they differ.
        float alpha = enabled ? 1.0f : 0.38f;
        if (view.getAlpha() != alpha) {
            view.setAlpha(alpha);
        }
    }

    private static String csvEscape(String value) {
        if (value == null) {
            return "";
        }
        // Only values containing a comma, quote or newline are quoted, with inner quotes doubled,
        // so a"b becomes "a""b"; null becomes empty.
        if (!value.contains(",") && !value.contains("\"") && !value.contains("\n")) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    final void setFullScreen(boolean on) {
        // Calling again with the current state does nothing, so the status message appears only on
        // a real change.
        // Repeated calls with the same value do nothing, which avoids re-posting the map cycle in
        // applyFullScreen.
        if (fullScreen == on) {
            return;
        }
        fullScreen = on;
        applyFullScreen();
        showToast(on ? "已全屏：只留地图与地图上的操作件，「恢复」在右上角"
                : "已恢复：顶栏与底部菜单都回来了");
    }

    final void cycleSpeed() {
        int current = 0;
        // Finds the index of the current speed. An unknown value leaves index 0, so the next speed
        // is 4. The last step wraps, so 240 goes to 1.
        for (int i = 0; i < SPEED_STEPS.length; i++) {
            if (SPEED_STEPS[i] == playbackSpeed) {
                current = i;
            }
        }
        playbackSpeed = SPEED_STEPS[(current + 1) % SPEED_STEPS.length];
        setTextIfChanged(speedButton, "×" + playbackSpeed);
        // Only an active playback is updated with the new speed.
        if (isPlaying) {
            refreshPlaybackInfo();
        }
    }

    private void setTextIfChanged(TextView view, String text) {
        // contentEquals is used because getText returns a CharSequence, not a String.
        if (view != null && text != null && !text.contentEquals(view.getText())) {
            view.setText(text);
        }
    }

    private String formatDegrees(double degrees) {
        // NaN or negative degrees show a dash; otherwise the value is rounded, so 87.6 gives 88°.
        if (!Double.isNaN(degrees) && !(degrees < 0.0)) {
            return Math.round(degrees) + "°";
        }
        return "—";
    }

    final void setLabelSelected(TextView view, boolean selected, int style, String text) {
        if (view == null) {
            return;
        }
        // Text is updated whatever the selection state.
        if (text != null && !text.contentEquals(view.getText())) {
            view.setText(text);
        }
        // Style is applied again only when the selected state changes, so a new style argument has
        // no effect while selection stays the same.
        if (view.isSelected() == selected) {
            return;
        }
        view.setSelected(selected);
        styleChip(view, selected, style);
    }

    /*
     * Drives a map panel. It builds the text shown for a tapped station or cell, the statistics legend
     * and per-bucket signal counts. It loads and swaps replay records on the MapView, reports a
     * recording stop in a toast, and keeps the overlay margins in step with the bars. Loading a record
     * and switching cards reset the same replay state: cardInfo, isPlaying, distanceDone and the
     * hideRunnable queued on mainHandler. The text builders all go through formatLine, so a null or
     * empty value shows as a dash.
     */
    // 地图界面控制：站点/小区信息文本、统计口径说明、回放切卡、停止记录与浮层边距。

  /**
   * Modes 0 to 3 map to accent, bad, good and warn colors; any other value, including negatives,
   * falls through to shadeColor.
   */
  private static int modeColor(int mode) {
    return mode == 0 ? UiFactory.ACCENT : mode == 1 ? UiFactory.BAD : mode == 2 ? UiFactory.GOOD : mode == 3 ? UiFactory.WARN : UiFactory.SHADE;
  }

  /**
   * Makes one pass over the site's cells to count NR and LTE, note indoor and outdoor remarks,
   * track the positive antenna heights and pick a representative cell; an empty site returns a
   * single-line message early.
   */
  private String buildStationInfo(ActiveSession narrowReplayContent, String stationName) {
    List<SiteInfo> rows = narrowReplayContent.sitesOf(stationName);
    if (rows.isEmpty()) return "该站点没有可显示的小区。\n";

    int nr = 0, lte = 0;
    double minHeight = Double.NaN, maxHeight = Double.NaN;
    int heightCount = 0;
    boolean roof = false, facade = false;
    SiteInfo representative = null;
    int bestScore = -1;
    for (int i = 0, n = rows.size(); i < n; i++) {
      SiteInfo nc = rows.get(i);
      if ("NR".equals(nc.name)) nr++;
      else if ("LTE".equals(nc.name)) lte++;
      if (nc.provider.contains("室内")) roof = true;
      else if (nc.provider.contains("室外")) facade = true;

      double h = nc.latency;
      // Heights of zero or below, and NaN, count as not provided; heights 0, 25 and 30 give min
      // 25, max 30 and heightCount 2.
      if (h > 0) {
        if (heightCount == 0) minHeight = maxHeight = h;
        else { if (h < minHeight) minHeight = h; if (h > maxHeight) maxHeight = h; }
        heightCount++;
      }
      // 代表小区：优先室外，其次 NR
      int score = (nc.provider.contains("室内") ? 0 : 2) + ("NR".equals(nc.name) ? 1 : 0);
      // Because of the strict comparison, ties keep the earlier cell; outdoor LTE scores 2,
      // outdoor NR 3, indoor LTE 0, indoor NR 1.
      if (score > bestScore) { bestScore = score; representative = nc; }
    }
    if (representative == null) representative = rows.get(0);

    // 只有室内、没有室外记录 = 室分站；室内室外混有时按宏站算。
    boolean isDas = roof && !facade;
    NameSummary nameSummary = narrowReplayContent.nameSummary(stationName);
    String titleName = nameSummary.name;
    String nameHint;
    // With no site name, the common prefix of the cell names is used; when that equals the station
    // number, the title line shows the no-name explanation instead.
    if (titleName == null) {
      titleName = narrowReplayContent.shortName(stationName);   // 没有站名 → 取全站小区名的公共前缀
      nameHint = "\u3000（取全站小区名公共前缀）";
    } else if (nameSummary.nameCount == 1) {
      nameHint = "\u3000（取自小区名，剥掉站号尾巴）";
    } else {
      nameHint = "\u3000（取自小区名剥站号；该站号下共 " + nameSummary.nameCount + " 个站名，其余：" + nameSummary.otherNames + "）";
    }
    // For example, nr=2 and lte=1 give "5G + 4G"; a site with neither shows a dash.
    String netType = (nr > 0 && lte > 0) ? "5G + 4G" : nr > 0 ? "5G" : lte > 0 ? "4G" : "—";

    StringBuilder sb = new StringBuilder();
    sb.append("站点信息　◀ 点的是站点中心原点\n");
    sb.append(formatLine("站号", stationName));
    sb.append(formatLine("站点名称", titleName.equals(stationName) ? "工参无站名列，小区名也无公共前缀" : titleName + nameHint));
    sb.append(formatLine("站型 / 制式", (isDas ? "室分" : "宏站") + " / " + netType + (roof && facade ? "　（站内室内室外混有，按宏站计）" : "")));
    // Equal min and max print one value; with the earlier example this prints "25 ~ 30 m" plus a
    // note that only 2 of 3 cells have a height.
    sb.append(formatLine("天线挂高", heightCount == 0 ? "工参未提供" : (minHeight == maxHeight ? formatNumber(minHeight) + " m" : formatNumber(minHeight) + " ~ " + formatNumber(maxHeight) + " m")
        + (heightCount < rows.size() ? "　（" + rows.size() + " 个小区里只有 " + heightCount + " 个填了挂高）" : "　（" + (minHeight == maxHeight ? "全站一致" : "全站不等") + "）")));
    sb.append(formatLine("位置（WGS-84）", CoordTransform.formatCoord(representative.longitude) + ", " + CoordTransform.formatCoord(representative.latitude)));
    sb.append(formatLine("本站小区数", rows.size() + " 个"));

    // 手机 ↔ 本站距离与方位
    GnssSnapshot loc = CellStatsManager.getInstance().recorder == null ? null : CellStatsManager.getInstance().recorder.getSnapshot();
    if (loc != null && loc.hasFix && representative.hasCoordinates()) {
      double d = CoordTransform.distance(loc.latitude, loc.longitude, representative.latitude, representative.longitude);
      double b = CoordTransform.bearing(loc.latitude, loc.longitude, representative.latitude, representative.longitude);
      sb.append(formatLine("手机 → 本站", Math.round(d) + " m　方位 " + Math.round(b) + "°"));
    }

    if (rows.size() > 1) {
      sb.append("\n本站 ").append(rows.size()).append(" 个小区见下方标签（全部列出，可上下滑动看全），点标签直接看那一个小区的完整参数。\n");
    } else {
      sb.append("\n点扇区看该小区的完整参数。\n");
    }
    return sb.toString();
  }

  /**
   * Zero, negative and NaN values all print a dash, because they fail value > 0.
   */
  private String formatMeters(double value) {
    return value > 0.0 ? formatNumber(value) + " m" : "—";
  }

  /**
   * Returns 0 when there is no map view or no record is loaded.
   */
  final long replayTotalTime() {
    MapView mapView = this.mapView;
    if (mapView != null && mapView.hasPlayback()) {
      return this.mapView.getReplay().getSpanMillis();
    }
    return 0L;
  }

  /**
   * When askNameOnSave is set, the user is prompted for a name; otherwise saveWithName runs at
   * once without a prompt.
   */
  final void saveOrAskName() {
    if (askNameOnSave) {
      showRecordNameDialog();
      return;
    }
    startRecording("");
  }

  /**
   * currentFileName is cleared on every call; the chip views are only removed when the flow is not
   * already GONE.
   */
  private void hideChipFlow() {
    currentFileName = null;
    if (chipFlow.getVisibility() != View.GONE) {
      chipFlow.removeAllViews();
      chipFlow.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing if mapView or shown is null, so cardInfo keeps its earlier value. If other is
   * null, a later switchToCard returns at once. The state is reset before showRecord, and the
   * margins are recomputed last, after the panels refresh.
   */
  private void loadRecords(CellSnapshot3 shown, CellSnapshot3 other) {
    if (mapView != null && shown != null) {
      cardInfo = other;
      isPlaying = false;
      mainHandler.removeCallbacks(hideRunnable);
      distanceDone = 0L;
      mapView.showRecord(shown);
      setProgressValue(0);
      refreshRecordingStatus();
      refreshPlaybackInfo();
      refreshInfoPanel();
      updateLayoutMargins();
    }
  }

  /**
   * Fixed legend lines come first, then conditional ones: histogramLow is listed as macro sites
   * and histogramHigh as indoor sites. The error count only appears inside the no-coordinates
   * line, and the GCJ-02 line is skipped when narrowReplayContent is null.
   */
  private String buildHelpText(TestStats stats, ActiveSession narrowReplayContent) {
    StringBuilder hb = new StringBuilder();
    hb.append("口径\n");
    hb.append("· 小区数 = 工参行数（一行一个小区）\n");
    hb.append("· 站址数：同一站号算一个站址；同类之间相距 ≤ ").append(formatNumber(50.0)).append(" m 也算一个（单链归并）\n");
    hb.append("· 宏站与室分在同一处时各自计一个站址，不互相合并\n");
    hb.append("· 制式按「制式」列判；没有该列时按频点推（>10 万记为 NR）\n");
    hb.append("· 宏站/室分按备注列判（含「室内」且不含「室外」记为室分，其余算宏站）\n");
    hb.append("· 合计站址按全部小区去重：共站址的 4G/5G 只算一处，故小于四行相加\n");
    hb.append(countLine("宏站", stats.histogramLow));
    hb.append(countLine("室分", stats.histogramHigh));
    if (stats.sampleCount > 0) {
      hb.append("· ").append(stats.sampleCount).append(" 行没有可用经纬度，只计入小区数、不计站址");
      if (stats.errorCount > 0) {
        hb.append("（其中 ").append(stats.errorCount).append(" 行是表里填了值但越界、已置空）");
      }
      hb.append("\n");
    }
    if (stats.retryCount > 0) {
      hb.append("· ").append(stats.retryCount).append(" 行没判出制式，单列一行\n");
    }
    if (narrowReplayContent != null && narrowReplayContent.gcjConverted > 0) {
      hb.append("· ").append(narrowReplayContent.gcjConverted).append(" 行按 GCJ-02 换算到 WGS-84（位置因此与原表差几百米）\n");
    }
    hb.append("注：地图上的站址图标是按坐标点聚合的，相距 ≤ ").append(formatNumber(50.0)).append(" m 的不同站号仍各画一个 —— 那张图回答的是「哪里有站」，不是站址计数。");
    return hb.toString();
  }

  /**
   * An empty list gives an empty string, and a single name gets no separator.
   */
  private static String joinNames(List<String> values) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) sb.append("、");
      sb.append(values.get(i));
    }
    return sb.toString();
  }

  private String buildSignalStats(boolean sinr) {
    // The one-element array is an out-parameter that bucketCounts fills with the sample total.
    int[] total = new int[1];
    int[] buckets = mapView.bucketCounts(sinr, total);
    StringBuilder ss = new StringBuilder().append(sinr ? "SINR" : "RSRP").append("  n=").append(total[0]);
    // Returning here when the total is 0 keeps the percentage divisions below from dividing by
    // zero.
    if (total[0] == 0) return ss.append("（这一段没有").append(sinr ? "SINR" : "RSRP").append("样本）").toString();
    String[] labels = MapView.replayRsrpHolder(sinr);
    for (int i = 0; i < labels.length; i++) {
      // Labels beyond the length of buckets count as 0. For example, 3 of 8 samples gives
      // round(37.5) = 38%, so rounded rows may not add up to exactly 100%.
      int n = i < buckets.length ? buckets[i] : 0;
      ss.append("\n").append(labels[i]).append("　").append(n).append("　")
          .append(Math.round(n * 100f / total[0])).append("%");
    }
    int noFix = mapView.noFixCount(sinr);
    if (noFix > 0)
      ss.append("\n△ 无定位（位置推算）　").append(noFix).append("　").append(Math.round(noFix * 100f / total[0])).append("%");
    // Points with no value get a count but no percentage, unlike the no-fix line, which is a share
    // of total.
    int noVal = mapView.noValueCount(sinr);
    if (noVal > 0)
      ss.append("\n○ 有位置、无测量值（空心圈）　").append(noVal);
    return ss.toString();
  }

  private String formatLine(String label, String value) {
    return label + "：" + (value == null || value.isEmpty() ? "—" : value) + "\n";
  }

  /**
   * Every path ends with refreshRecordingStatus. The line count is read before the output file is
   * looked up, and the toast reports the file format, line count and display path.
   */
  final void stopRecording() {
    if (!CellStatsManager.getInstance().recording && !GeoLogRecorder.isActive()) {
      showToast("当前没有在记录");
      refreshRecordingStatus();
      return;
    }

    int captured = GeoLogRecorder.getStoredCount();
    File stopped = controller.stopRecording();
    if (stopped == null) {
      // 记录文件没能打开（存储或权限）
      showToast("已停止：记录文件没开成（存储或权限）");
      refreshRecordingStatus();
      return;
    }

    String display = FileStore.getDisplayPath(stopped);
    String kind = GeoLogRecorder.describeFile(stopped);
    // 提示：格式 + 行数 + 存放路径
    showToast("已停止：" + kind + "，共 " + captured + " 行\n存在 " + display + "\n（在「log管理」→「数据导入」里可以回放它）");
    refreshRecordingStatus();
  }

  private String buildPhoneDistance(SiteInfo replayCell, GnssSnapshot phoneLocation) {
    // A null cell gives an empty string. A missing or invalid fix, or a cell without coordinates,
    // gives a single explanatory line instead of a distance.
    if (replayCell == null) return "";

    StringBuilder dl = new StringBuilder();
    if (phoneLocation == null || !phoneLocation.hasFix) {
      dl.append(formatLine("手机 → 该小区", "本机未定位，无法量算距离与方位"));
      return dl.toString();
    }
    if (!replayCell.hasCoordinates()) {
      dl.append(formatLine("手机 → 该小区", "该条工参没有经纬度，无法量算"));
      return dl.toString();
    }
    double d = CoordTransform.distance(phoneLocation.latitude, phoneLocation.longitude, replayCell.latitude, replayCell.longitude);
    double b = CoordTransform.bearing(phoneLocation.latitude, phoneLocation.longitude, replayCell.latitude, replayCell.longitude);
    dl.append(formatLine("手机 → 该小区", Math.round(d) + " m　方位 " + Math.round(b) + "°"));

    // 与该小区标称覆盖半径比较
    if (replayCell.jitter > 0)
      dl.append(formatLine("相对覆盖边缘", d <= replayCell.jitter ? "在标称覆盖内（余 " + Math.round(replayCell.jitter - d) + " m）" : "超出标称覆盖 " + Math.round(d - replayCell.jitter) + " m"));

    // A negative azimuth skips the lobe line.
    if (replayCell.downloadSpeed >= 0) {
      // 站→机方位与天线方位角之差，折算到 0~180°
      double cellside = CoordTransform.bearing(replayCell.latitude, replayCell.longitude, phoneLocation.latitude, phoneLocation.longitude);
      // Folds the bearing difference into 0 to 180; a bearing of 350 against azimuth 10 gives
      // |(340+540)%360−180| = 20, which falls inside the 32.5° main-lobe limit, and up to 65°
      // counts as side lobe.
      double off = Math.abs(((cellside - replayCell.downloadSpeed) + 540) % 360 - 180);
      dl.append(formatLine("相对天线主瓣", Math.round(off) + "°"
          + (off <= 32.5 ? "（主瓣内）" : (off <= 65 ? "（旁瓣区）" : "（背向，可能由别的小区覆盖）"))));
    }
    return dl.toString();
  }

  /**
   * Swaps the shown record with cardInfo, so repeated calls toggle between the two. Unlike
   * loadRecords, it does not refresh the recording status or the margins, and the toast names the
   * record being switched to.
   */
  final void switchToCard() {
    if (mapView == null || cardInfo == null) return;
    CellSnapshot3 other = mapView.getReplay();

    CellSnapshot3 current = cardInfo;
    cardInfo = other;
    isPlaying = false;
    mainHandler.removeCallbacks(hideRunnable);
    distanceDone = 0;
    mapView.showRecord(current);
    setProgressValue(0);
    showToast("切到卡" + current.version + "　" + current.getCellCount() + " 点");
    refreshPlaybackInfo();
    refreshInfoPanel();
  }

  final void parseFile(File file) {
    showToast("正在解析 " + file.getName() + "…");
    // Parsing runs in FileLoadTask on a new background thread; the toast is shown first, on the
    // calling thread.
    new Thread(new FileLoadTask(this, file)).start();
  }

  /**
   * Uses measured heights, so it only gives useful results after layout. The bottom inset adds up
   * bottomBar2 and anchorView only while each is VISIBLE.
   */
  final void updateLayoutMargins() {
    if (mapView == null || topBar == null || anchorView == null) return;

    int topHeight = Math.max(0, topBar.getMeasuredHeight());
    int bottomHeight = 0;
    if (bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE)
      bottomHeight += Math.max(0, bottomBar2.getMeasuredHeight());
    if (anchorView.getVisibility() == View.VISIBLE)
      bottomHeight += Math.max(0, anchorView.getMeasuredHeight());
    mapView.setInsets(topHeight, bottomHeight);
    if (bottomCardView != null && bottomParams != null) {
      int cardHeight = bottomCardView.getMeasuredHeight();
      int frameHeight = chipFrame.getHeight();
      if (cardHeight > 0 && frameHeight > 0) {
        // 卡片在顶栏与底部之间居中，但不压到顶栏
        int centeredTop = (frameHeight - cardHeight - Math.max(0, bottomHeight)) / 2;
        int minTop = Math.max(0, topHeight) + UiFactory.dp(8.0F);
        if (centeredTop < minTop) centeredTop = minTop;
        // Layout params are only reassigned when the margin actually changes, which avoids another
        // layout request for the same value.
        if (bottomParams.topMargin != centeredTop) {
          bottomParams.topMargin = centeredTop;
          bottomCardView.setLayoutParams(bottomParams);
        }
      }
    }

    if (footerLayout != null && footerParams != null && bottomCardView != null) {
      // The footer sits 8 dp below the card's bottom edge, from the card's top margin plus its
      // measured height.
      int desiredTop = bottomParams.topMargin + Math.max(0, bottomCardView.getMeasuredHeight()) + UiFactory.dp(8.0F);
      if (footerParams.topMargin != desiredTop) {
        footerParams.topMargin = desiredTop;
        footerLayout.setLayoutParams(footerParams);
      }
    }
  }
}
