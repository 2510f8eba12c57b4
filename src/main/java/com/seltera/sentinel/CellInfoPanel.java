/*
 * Builds and drives a geographic view overlay: a root FrameLayout (chipFrame) that stacks an
 * optional base map, a MapView drawing layer, a top bar with tabbed tool groups, a column of map
 * action buttons, a scrollable bottom info panel and a footer. The constructor builds every view
 * and gives each listener object a reference to the panel, so later UI events come back into
 * methods such as selectTab, applyLayerSelection, togglePlayback and checkTopology. Replay
 * playback shares its state through isPlaying, playbackOffsetMs and the playbackTick runnable on
 * mainHandler, and syncPlayback maps the offset onto a record point, a progress value and the info
 * views. The topology-check fields (checking, checkEngine, checkedTopology, pendingTab) let one
 * check result be reused for an import and hold the requested issue tab while a check runs.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;

public class CellInfoPanel {
    private static final int RETRY_DELAY_MS = 300;
    private static final long SEEK_HOLD_MS = 120L;
    private static final String CUSTOM_NAME_KEY = "rec.customname";
    private static final long HIDE_DELAY_MS = 2000L;
    /**
     * Same five labels, in the same order, as the tab buttons built in the constructor, so
     * position i matches tab number i + 1.
     */
    private static final String[] categoryNames = new String[]{"工参管理", "log管理", "地图管理", "测量量", "站点拓扑专题检查"};
    private static final long[] intervalMinutes = new long[]{1L, 4L, 16L, 60L, 120L, 240L};
    /**
     * Holds "5G", "4G" or an empty string, as set by refreshNetworkMode; it is empty when the
     * serving cell is neither NR nor LTE.
     */
    private String lastNetType = "";
    private final SeriesData cardSeries = new SeriesData();
    private ReplayRecord cardInfo;
    /**
     * Root of the overlay. Children draw in the order they are added: base map at index 0, then
     * mapView, topBar, bottomCardView, anchorView, contentRow and footerLayout, so later views
     * cover earlier ones.
     */
    final FrameLayout chipFrame;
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
    private final UiFactory.Flow chipFlow;
    boolean fullScreen;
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
    boolean isPlaying;
    /**
     * Milliseconds since the replay record's startMillis, not an absolute time; syncPlayback adds
     * startMillis to get the position.
     */
    long playbackOffsetMs;
    long playbackSpeed = 4L;
    boolean askNameOnSave;
    private String cardName;
    /**
     * Bound to the main looper so that playbackTick and other posted work run on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout headerRow;
    private LinearLayout contentRow;
    private LinearLayout bottomBar2;
    TextView askNameToggle;
    private TextView cardLabel;
    private TextView exitPlaybackButton;
    private TextView customNameLabel;
    private TextView statusLabel;
    private TextView cellView;
    private TextView speedLabel;
    private SeekBar seekBar;
    private LinearLayout footerLayout;
    private FrameLayout.LayoutParams footerParams;
    private TextView button5G;
    private TextView button4G;
    private boolean has4G;
    private boolean has5G;
    private TextView followButton;
    String lastKey = "";
    /**
     * -1 means no issue tab is waiting; otherwise it is the tab asked for while a topology check
     * runs.
     */
    int pendingTab = -1;
    int lastKeyHash = Integer.MIN_VALUE;
    final Context context;
    final RecorderControl controller;
    private String keyHint = "";
    private String customName;
    CellSampleBuffer checkEngine;
    CellImport checkedTopology;
    /**
     * True while a topology check runs; checkTopology then only stores the requested tab instead
     * of starting a second check.
     */
    boolean checking;
    List cachedItems;
    /**
     * Posted by togglePlayback to start playback and removed when playback pauses.
     */
    private final Runnable playbackTick = new RefreshRunnable(this);
    private TextView infoText1;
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
            this.chipFrame.addView(this.baseMap.getView(), 0, new FrameLayout.LayoutParams(-1, -1));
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
        ((ViewGroup)this.titleRow).addView(this.makeButton("回到概览", UiFactory.TEXT_PRIMARY, new BackToOverviewAction(this, recorderControl)));
        this.topBar.addView((View)this.titleRow);
        this.summaryRow = UiFactory.createRow(context);
        ((LinearLayout)this.summaryRow).setGravity(48);
        this.cellSummary = UiFactory.createText(context, "", 10.0F, UiFactory.TEXT_SECONDARY);
        this.cellSummary.setLineSpacing((float)UiFactory.dp(1.0F), 1.0F);
        ((ViewGroup)this.summaryRow).addView(this.cellSummary, new LinearLayout.LayoutParams(0, -2, 1.0F));
        ((ViewGroup)this.summaryRow).addView(UiFactory.createIconButton(context, new SummaryIconAction(this, context)));
        ViewGroup.MarginLayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.setMargins(0, UiFactory.dp(5.0F), 0, 0);
        this.topBar.addView((View)this.summaryRow, summaryParams);
        UiFactory.Flow tabFlow = UiFactory.createFlow(context);
        tabFlow.setPadding(0, UiFactory.dp(6.0F), 0, 0);
        this.container = UiFactory.createFlow(context);
        this.container.setPadding(0, UiFactory.dp(5.0F), 0, 0);
        // Hidden until selectTab fills it with a tab's group and makes it visible.
        this.container.setVisibility(8);
        TextView importButton = this.makeButton("导入工参", UiFactory.ACCENT, new ImportCellParamsAction(this, recorderControl));
        TextView templateButton = this.makeButton("工参模板", UiFactory.TEXT_PRIMARY, new CellParamsTemplateAction(this, recorderControl));
        TextView exportButton = this.makeButton("工参导出", UiFactory.ACCENT, new ExportCellParamsAction(this, recorderControl));
        TextView infoButton = this.makeButton("工参信息", UiFactory.GOOD, new CellParamsInfoAction(this));
        TextView simulatedImportButton = this.makeButton("模拟工参导入", UiFactory.SHADE, new SimulatedImportAction(this));
        boolean satelliteShown;
        // The map button's label names the mode it would switch to, so it is chosen from the
        // current satellite state.
        if (this.baseMap != null && this.baseMap.isSatelliteMode()) {
            satelliteShown = true;
        } else {
            satelliteShown = false;
        }

        this.mapButton = this.createToggleButton(satelliteShown?"看地图":"看卫星", UiFactory.WARN, satelliteShown, new SatelliteToggleAction(this));
        this.gridButton = this.createToggleButton("经纬网", UiFactory.GOOD, this.mapView.isGridShown(), new GridToggleAction(this));
        this.cellShapeButton = this.createToggleButton("小区扇形", UiFactory.SHADE, this.mapView.isSectorShown(), new SectorToggleAction(this));
        this.neighborButton = this.createToggleButton("邻区连线", UiFactory.ACCENT, this.mapView.isNeighborLinesShown(), new NeighborLinesToggleAction(this));
        this.mainNeighborButton = this.createToggleButton("主小区连线", UiFactory.GOOD, this.mapView.isServingLinesShown(), new ServingLinesToggleAction(this));
        this.tacButton = this.createToggleButton("TAC热力", UiFactory.SHADE, this.mapView.isTacHeatShown(), new TacHeatToggleAction(this));
        // The 4G and 5G buttons are plain buttons; applyLayerSelection reads their selected state
        // and refreshNetworkMode sets it.
        this.button4G = this.createPlainButton("4G", new FourGToggleAction(this));
        this.button5G = this.createPlainButton("5G", new FiveGToggleAction(this));
        this.followButton = this.createToggleButton("跟随", UiFactory.GOOD, this.mapView.isFollowing(), new FollowToggleAction(this));
        this.themeButton = this.createToggleButton(ThemeManager.getThemeName(), UiFactory.SHADE, ThemeManager.isDarkTheme(), new ThemeToggleAction(this, recorderControl));
        // Styled as a pill (a radius of 999 rounds the ends fully) but built as plain text with a
        // click listener, not through createToggleButton.
        this.coverageButton = UiFactory.createText(context, "覆盖区间", 11.5F, UiFactory.TEXT_SECONDARY);
        this.coverageButton.setPadding(UiFactory.dp(7.0F), UiFactory.dp(6.0F), UiFactory.dp(7.0F), UiFactory.dp(6.0F));
        this.coverageButton.setTextColor(UiFactory.TEXT_SECONDARY);
        this.coverageButton.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999.0F));
        this.coverageButton.setOnClickListener(new CoverageRangeClickListener(this, context));
        this.simulateImportButton = this.createToggleButton("模拟工参", UiFactory.SHADE, SimDriveTest.isShowEnabled(context), new ToggleSimulatorVisibility(this, context));
        this.rsrpButton = this.createToggleButton("RSRP", UiFactory.BAD, DiagPointSwitch.rsrpEnabled, new RsrpToggleAction(this));
        this.sinrButton = this.createMetricButton("SINR", UiFactory.ACCENT, new SinrToggleAction(this));
        TextView dataExportButton = this.makeButton("数据导出", UiFactory.ACCENT, new DataExportAction(this));
        TextView dataImportButton = this.makeButton("数据导入", UiFactory.ACCENT, new DataImportAction(this));
        TextView mergeLogButton = this.makeButton("合并 log", UiFactory.ACCENT, new MergeLogAction(this));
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
        this.chartView.setOnClickListener(new ChartClickListener(this));
        ViewGroup.MarginLayoutParams chartParams = new LinearLayout.LayoutParams(-1, -2);
        chartParams.setMargins(0, UiFactory.dp(8.0F), 0, 0);
        this.topBar.addView(this.chartView, chartParams);
        // Pinned to the top (48) with wrap-content height, so the top bar grows as the container
        // and chart fill.
        this.chipFrame.addView(this.topBar, new FrameLayout.LayoutParams(-1, -2, 48));
        this.bottomCardView = UiFactory.createVerticalLayout(context);
        this.bottomCardView.addView(this.createActionButton("我的位置", UiFactory.GOOD, new MyLocationAction(this)), this.createLayoutParams(true));
        this.bottomCardView.addView(this.createActionButton("服务小区", UiFactory.GOOD, new ServingCellAction(this)), this.createLayoutParams(true));
        this.bottomCardView.addView(this.createActionButton("放大", UiFactory.ACCENT, new ZoomInAction(this)), this.createLayoutParams(true));
        this.bottomCardView.addView(this.createActionButton("缩小", UiFactory.ACCENT, new ZoomOutAction(this)), this.createLayoutParams(true));
        this.fullScreenButton = this.createActionButton("全屏", UiFactory.SHADE, new FullScreenToggleAction(this));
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
        this.chipFrame.addView(this.contentRow, new FrameLayout.LayoutParams(-1, -2, 80));
        this.buildInfoPanel();
        this.footerLayout.setVisibility(8);
        this.chipFrame.addView(this.footerLayout, this.footerParams);
        this.topBar.addOnLayoutChangeListener(new TopBarLayoutListener(this));
        this.chipFrame.addOnLayoutChangeListener(new RootLayoutListener(this));
        infoLayout.addOnLayoutChangeListener(new ScrollHeightLayoutListener(this, maxScrollHeight, (ScrollView)this.anchorView));
    }

    // Moves the replay cursor to the last point at or before the current playback position.
    final void syncPlayback() {
        MapView map = this.mapView;
        if (map != null && map.hasReplay()) {
            ReplayRecord record = this.mapView.getReplay();
            // The loop below assumes cells are in ascending timestampMs order: it stops at the
            // first point later than position. For example, with points at start+0, start+5000 and
            // start+9000 and an offset of 6000, indexes 0 and 1 pass, index 2 stops the loop, and
            // lastIndex is 1. If even the first point is later, lastIndex stays 0.
            long position = record.startMillis + this.playbackOffsetMs;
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
            if (this.playbackDuration() > 0L) {
                progress = (int)Math.round((double)this.playbackOffsetMs * 1000.0 / (double)this.playbackDuration());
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
            this.resetState();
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
                CellImport imported = CellStatsManager.getInstance().cellImport;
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
        this.has5G = this.button5G != null && this.button5G.isSelected();
        this.mapView.setRatFilter(this.has4G, this.has5G);
        this.refreshContent();
    }

    final void togglePlayback() {
        MapView map = this.mapView;
        // Does nothing without a loaded replay. Otherwise a playing replay pauses; a record with
        // zero duration (one point) only shows a message; any other record starts playing.
        if (map != null && map.hasReplay()) {
            if (this.isPlaying) {
                this.isPlaying = false;
                this.mainHandler.removeCallbacks(this.playbackTick);
                this.refreshPlaybackInfo();
            } else if (this.playbackDuration() <= 0L) {
                this.showToast("这条记录只有一个点，没有可播放的时间跨度");
            } else {
                // If the offset is already at or past the end, it is reset to 0 and synced first,
                // so pressing play after playback finishes starts again from the beginning.
                if (this.playbackOffsetMs >= this.playbackDuration()) {
                    this.playbackOffsetMs = 0L;
                    this.syncPlayback();
                }

                this.isPlaying = true;
                // Pending ticks are removed before posting, so only one chain of playbackTick is
                // ever queued.
                this.mainHandler.removeCallbacks(this.playbackTick);
                this.mainHandler.post(this.playbackTick);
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
        view.setOnClickListener(new AnomalyTypeClickListener(this, index));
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
                if (cell.nrActive || "NR".equals(cell.rat)) {
                    is5G = true;
                } else {
                    is5G = false;
                }

                boolean is4G = !is5G && "LTE".equals(cell.rat);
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
        CellImport imported = CellStatsManager.getInstance().cellImport;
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

    private boolean hasCachedCheck(CellImport imported) {
        // The cache matches only the same CellImport object (reference equality), and only while
        // isCheckCurrent accepts it, so a newly imported object starts a fresh check even if its
        // content is the same.
        return this.checkEngine != null && this.checkedTopology == imported && this.isCheckCurrent(imported);
    }
}
