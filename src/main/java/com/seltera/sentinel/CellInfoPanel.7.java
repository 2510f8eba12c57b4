/*
 * Drives an on-map cell information panel. show3 marks it pending, resets state, opens the base
 * map and calls refreshContent. refreshContent reads the current cell, the last location fix and
 * the site-data session from the AppState singleton, pushes them into mapView and chartView, and
 * writes a three-part summary text. hide clears the pending flag, so later refreshContent calls
 * return at once. Toggle chips, tab buttons and legend labels are restyled from mapView and
 * checkEngine state rather than holding their own truth. The base map lifecycle calls just forward
 * to baseMap when it exists.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class CellInfoPanel {
    /**
     * Passed as the point limit to SeriesData.fillFromLists on every refresh, so the reused series
     * is filled with at most 300 points per curve.
     */
    private static final int MAX_CHART_POINTS = 300;

    // UI
    final FrameLayout chipFrame;
    final MapView mapView;

    private View networkRow;
    private View bottomBar;
    private TextView mapButton, networkButton, mainNeighborButton, cellShapeButton;
    private TextView neighborButton, followButton, tacButton;
    private final TextView cellSummary;
    ChartView chartView;
    private final SeriesData series = new SeriesData();
    private TextView[] legendLabels;
    private TextView[] tabButtons; // 五个类型的切换按钮，下标对应 categoryNames
    /**
     * Tab captions are indexed by mode, and updateTab looks up the same index in tabButtons, so
     * tabButtons must be built in this order.
     */
    private static final String[] categoryNames = {"工参管理", "log管理", "地图管理", "测量量", "站点拓扑专题检查"};

    private TextView fullScreenButton;
    TextView simulateImportButton;

    /**
     * Only changed through setFullScreen, which skips applyFullScreen when the value does not
     * change.
     */
    boolean fullScreen;

    // 状态

    private boolean hasPending;

    final Context context;
    final RecorderControl controller;

    private String statusNote;
    private String lastNetType = "";
    String cardName = "";
    int pendingTab = -1;
    int lastKeyHash = Integer.MIN_VALUE;
    private String keyHint = "";

    // 底图控制器（鉴权、底图切换等）
    SentinelMapController baseMap;
    ScrollView scrollView2;
    private View anchorView;
    private final Runnable hideRunnable = new ProgressTicker(this);

    // 异常检查引擎
    CellSampleBuffer checkEngine;
    boolean checking;
    List occupants;
    private boolean has4G, exporting;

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
        setLabelSelected(networkButton, mapView.isNetworkLayerShown(), UiFactory.GOOD, null);
        setLabelSelected(cellShapeButton, mapView.isCellShapeShown(), UiFactory.SHADE, null);
        setLabelSelected(neighborButton, mapView.isNeighborLinesShown(), UiFactory.ACCENT, null);
        setLabelSelected(mainNeighborButton, mapView.isMainNeighborShown(), UiFactory.GOOD, null);
        setLabelSelected(followButton, mapView.isFollowEnabled(), UiFactory.GOOD, null);
        setLabelSelected(tacButton, mapView.isTacShown(), UiFactory.SHADE, null);
        boolean sat = baseMap != null && baseMap.isSatelliteMode();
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
        b.setBackground(UiFactory.roundRect(UiFactory.CARD_BACKGROUND, 8));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    // ====================================================================
    // 数据刷新
    // ====================================================================

    /**
     * 重画各类型标签：检查中显示进度，做完后显示条数；无主占用则提示。
     */
    final void updateLegendText2() {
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
                    hasCachedCheck(AppState.getInstance().aggregator)) {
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
        CellSnapshot c = AppState.getInstance().getCurrentCell();
        return c == null ? null : AppState.cellKey(c);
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
    private String buildNeighborLine(CellSnapshot c, AppState tracker) {
        // The checks run in order: replay, no serving cell, lines switched off, none lit, then the
        // count line. Replay comes first because recorded data has only a neighbor count and no
        // per-neighbor identities.
        if (mapView.isReplaying()) return "邻区连线：回放态不画（记录里只有「邻区数」一列，没有逐个邻区的身份与读数）";
        if (c == null) return "邻区连线：—";                          // 没主占用
        if (!mapView.isNeighborLinesShown())
            return "邻区连线：已关（本来可画 " + mapView.getAvailableNeighborLineCount() + " 条）　→ 点上方「地图管理」→「邻区连线」";
        // lit is the lines drawn now, reported is the cell's own neighbor count, and offline is
        // the neighbors the map could not place.
        int lit = mapView.getDrawnNeighborLineCount(), reported = c.neighborCount, offline = mapView.getUnlocatedNeighborCount();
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
    private TextView createTabButton(String label, int accent, Runnable action) {
        return createToggleButton(label, accent, false, action);
    }

    /**
     * Adds a spacer and then a full-width pill that dismisses the given dialog. It must be called
     * after the dialog's content rows, since it appends to root.
     */
    private void addCloseButton(LinearLayout root, Dialog dialog) {
        root.addView(UiFactory.spacer(context, 10));

        TextView close = UiFactory.createText(context, "关闭", 13, UiFactory.TEXT_PRIMARY);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
        close.setBackground(UiFactory.outlinedRoundRect(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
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
        if (networkRow != null) networkRow.setVisibility(vis);
        if (bottomBar != null) bottomBar.setVisibility(vis);
        if (fullScreenButton != null) {
            fullScreenButton.setText(fullScreen ? "恢复" : "全屏");
            fullScreenButton.setTextColor(fullScreen ? UiFactory.WARN : UiFactory.SHADE);
        }
        if (controller != null) controller.setRecording(fullScreen);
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
        b.setBackground(open ? UiFactory.roundRect(modeColor(mode), 999)
                : UiFactory.roundRect(UiFactory.PANEL_COLOR, 999));
    }

    // ====================================================================
    // 暂停 / 继续 切换
    // ====================================================================

    final void togglePauseRecording() {
        // REC pauses the controller. PAUSED only shows a message chosen by
        // controller.isRecording(). Other states show nothing, and the status is always redrawn.
        if (GeoLogRecorder.getState() == RecordState.REC) {
            controller.pause();
            showToast("已暂停（文件留着，点「继续」接着记）");
        } else if (GeoLogRecorder.getState() == RecordState.PAUSED) {
            if (!controller.isRecording()) {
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

    public void pauseMap() { if (baseMap != null) baseMap.pause(); }

    /**
     * Forwards only when baseMap was created; refreshContent reports a null baseMap as the map not
     * being enabled.
     */
    public void resumeMap() {
        if (baseMap != null) baseMap.resume();
    }

    public void stopMap() {
        if (baseMap != null) {
            baseMap.stop();
        }
    }

    // ====================================================================
    // 公共接口
    // ====================================================================

    public void refreshContent() {
        // Nothing is computed while the panel is hidden; show3 sets the flag before calling here.
        if (!hasPending) return;
        AppState tracker = AppState.getInstance();
        CellSnapshot live = tracker.getCurrentCell();
        // With no recorder, loc is null, and the summary reports location as off.
        LocationFix loc = tracker.recorder == null ? null : tracker.recorder.getLastFix();

        ActiveSession aggregator = tracker.aggregator;
        // The card list and the map are refreshed before overlays and labels, and the summary text
        // is built last from the same snapshot.
        refreshCardList();
        mapView.update(aggregator, live, loc, tracker.getCurrentSamples(), tracker.batteryLevel);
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
                SeriesData.fillFromLists(series, live.describeSlot(), "本卡", live.rsrpHistory, live.rsrqHistory,
                        live.sinrHistory, live.nrRsrpHistory, live.nrRsrqHistory, live.nrSinrHistory,
                        live.timeHistory, live.modeHistory, MAX_CHART_POINTS);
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
        if (aggregator == null || aggregator.isEmpty()) {
            status.append("工参：未导入　→ 点上方「工参管理」→「导入工参」");
            if (aggregator != null && !aggregator.sourceName.isEmpty())
                status.append("（").append(aggregator.sourceName).append("）");
        }

        // ▸ 定位：来源与新鲜度
        if (loc == null) {
            appendSection(status, "定位：未开启");
        } else if (!loc.hasFix) {
            appendSection(status, "无定位（本机未上报）");
        } else {
            // "gps" maps to GPS and "network" to 网络, ignoring case. Other providers pass through
            // as they are, and null or empty means no provider text.
            String provider = loc.provider == null || loc.provider.isEmpty() ? ""
                    : ("gps".equalsIgnoreCase(loc.provider) ? "GPS"
                    : "network".equalsIgnoreCase(loc.provider) ? "网络" : loc.provider);
            long age = loc.timeMillis > 0 ? System.currentTimeMillis() - loc.timeMillis : -1;
            // Timestamp cases: missing (0 or less); more than 2 s ahead of the device clock (age
            // -5300 ms reads as 5 s ahead); otherwise normal age text.
            if (loc.timeMillis <= 0) {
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
                String stale = age > LocationTracker.getStaleThresholdMs() ? "已超 5 秒未刷新" : "";
                String detail = provider.isEmpty() ? stale
                        : (stale.isEmpty() ? provider : (provider + "，" + stale));
                appendSection(status, detail.isEmpty() ? "定位 " + freshness
                        : ("定位 " + freshness + "（" + detail + "）"));
            }
        }

        // ▸ 服务小区
        appendSection(status, describeService(live));

        // ▸ 专题定位
        if (mapView.isTopicLocating()) {
            appendSection(status, "专题定位（不自动回手机位置）");
        }

        // ▸ 图上显示的 4G/5G 工参
        if (aggregator != null && !aggregator.isEmpty()) {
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
        } else if (baseMap.isLoadFailed()) {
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
        appendSection(status, !tracker.paused ? "未记录（不落盘）"
                : tracker.overflowed ? "已暂停（文件留着）" : "记录中（落盘）");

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

    void setFullScreen(boolean full) {
        // Repeated calls with the same value do nothing, which avoids re-posting the map cycle in
        // applyFullScreen.
        if (fullScreen == full) return;
        fullScreen = full;
        applyFullScreen();
    }

    public View getRootView() {
        return chipFrame;
    }

    public void show3() {
        // Set first so that refreshContent below does not return early.
        hasPending = true;
        chipFrame.setVisibility(View.VISIBLE);
        chipFrame.bringToFront();
        resetState();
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
        if (baseMap != null) baseMap.start();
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
        CellSnapshot3 cur = (CellSnapshot3) group.items.get(0);
        CellSnapshot3 next = group.items.size() > 1 ? (CellSnapshot3) group.items.get(1) : null;
        switchCard(cur, next);
    }

}
