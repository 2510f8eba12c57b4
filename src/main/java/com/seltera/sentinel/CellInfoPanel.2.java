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
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Shared state for the methods below: the context builds every view and dialog, and mapView
 * supplies the current selection and map mode.
 */
public class CellInfoPanel {

    final Context context;

    private View          anchorView;

    final FrameLayout     chipFrame;

    SentinelMapController baseMap;

    final MapView mapView;

    private String        currentFileName;

    boolean       fullScreen;

    /** 拓扑检查状态 */
    boolean             checking;
    /**
     * Read only in describeCell, where a true value suppresses the hint about ticking 4G/5G.
     */
    private boolean     exporting;
    /**
     * When false (and exporting is false), the no-selection hint tells the user to enable 4G/5G in
     * map management.
     */
    private boolean has4G;

    /**
     * Cleared together with checkEngine and checkedTopology when a new topology check starts.
     */
    List occupants;

    /**
     * Result holders of the last topology check; both are set to null at the start of each new
     * run.
     */
    ActiveSession             checkedTopology;
    CellRecord4          checkEngine;

    /**
     * Integer.MIN_VALUE marks that no key has been recorded; checkTopology resets it to this value
     * before starting a run.
     */
    int                       lastKeyHash = Integer.MIN_VALUE;
    /**
     * Starts empty; openBaseMapIfNeeded sets it to a note saying the grid was turned on because no
     * base map is configured.
     */
    private String keyHint = "";

    /**
     * The first matching case wins: a station title with a non-empty session, then serving-cell
     * mode, then the no-selection hints, and finally the detail card for mapView's selected site.
     */
    private String describeCell(ActiveSession session) {
        AppState state = AppState.getInstance();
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
            servingSite = session.findServingSite(currentCell);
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
                formatBearing(selectedSite.downloadSpeed) + " / " + formatBearing(selectedSite.uploadSpeed)
                        + " / " + formatDistance(selectedSite.latency)));
        // Rounded to whole metres, so a jitter of 512.6 prints "513 m". Zero or negative prints a
        // dash.
        sb.append(formatLine("覆盖半径",
                selectedSite.jitter > 0.0 ? Math.round(selectedSite.jitter) + " m" : "—"));
        // The station line appears only when primaryId is non-empty and more than one cell shares
        // it. A lone cell adds nothing.
        if (session != null && !selectedSite.primaryId.isEmpty()) {
            int neighborCount = session.cellsOfSite(selectedSite.primaryId).size();
            if (neighborCount > 1) {
                NameSummary names = session.nameSummary(selectedSite.primaryId);
                // The title falls back in order: resolveStationTitle, then the summary's name,
                // then session.siteName.
                String stationTitle = ActiveSession.resolveStationTitle(selectedSite.suffix, selectedSite.primaryId);
                if (stationTitle == null) {
                    stationTitle = names.name;
                    if (stationTitle == null) {
                        stationTitle = session.siteName(selectedSite.primaryId);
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
            Integer actualRsrp = currentCell.rsrp;
            if (actualRsrp == null) {
                actualRsrp = currentCell.rsrpFallback;
            }
            sb.append(formatLine("实测 RSRP",
                    actualRsrp != null ? actualRsrp + " dBm" : "—"));
        }
        // With no recorder, a null location is passed on, and buildPhoneDistance gets the site
        // either way.
        GnssSink recorder = state.recorder;
        Location currentLocation = recorder == null ? null : recorder.lastLocation();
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

        LinearLayout dialogLayout = UiFactory.verticalLayout(context);
        dialogLayout.setBackground(
                UiFactory.roundedBg(UiFactory.dialogBg, 16.0f));
        int padding = UiFactory.dp(14.0f);
        dialogLayout.setPadding(padding, padding, padding, padding);

        TextView title = UiFactory.label(context,
                exportMode ? "数据导出（选一条测试记录）" : "数据导入（选一条测试记录回放）", 15.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.applyTitleStyle(title);
        dialogLayout.addView(title);

        dialogLayout.addView(UiFactory.spacer(context, 6.0f));

        File logDir = GeoLogRecorder.logDir(context);
        TextView pathTip = UiFactory.label(context,
                "默认路径：" + StoragePaths.displayPath(logDir), 10.5f, UiFactory.TEXT_SECONDARY);
        dialogLayout.addView(pathTip);
        dialogLayout.addView(UiFactory.spacer(context, 8.0f));

        List<File> files = GeoLogRecorder.listLogs(context);
        if (files.isEmpty()) {
            TextView empty = UiFactory.label(context,
                    "这个目录里还没有测试数据。\n回地图点「开始记录」记一条；也可以用下面的「浏览其他位置…」从别处导入 CSV。",
                    12.0f, UiFactory.TEXT_SECONDARY);
            dialogLayout.addView(empty);
        } else {
            TextView countTip = UiFactory.label(context,
                    "共 " + files.size() + " 条（按时间从新到旧，点一条即"
                            + (exportMode ? "分享" : "回放") + "）",
                    10.5f, UiFactory.TEXT_SECONDARY);
            dialogLayout.addView(countTip);
            dialogLayout.addView(UiFactory.spacer(context, 6.0f));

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
                TextView row = UiFactory.label(context,
                        sb.toString(), 11.5f, UiFactory.TEXT_PRIMARY);
                int rowPadding = UiFactory.dp(10.0f);
                row.setPadding(rowPadding, UiFactory.dp(8.0f),
                        rowPadding, UiFactory.dp(8.0f));
                row.setBackground(UiFactory.strokedBg(
                        UiFactory.cardBg, 16.0f, UiFactory.cardStroke, 0.5f));
                LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
                rowLayout.setMargins(0, 0, 0, UiFactory.dp(6.0f));
                // Each row's listener gets the dialog, the mode and its own file, so one tap
                // handles that file and can close the dialog.
                row.setOnClickListener(new ExportDialogListener(
                        this, dialog, exportMode, file));
                dialogLayout.addView(row, rowLayout);
            }
        }

        dialogLayout.addView(UiFactory.spacer(context, 4.0f));
        // The browse entry is added only in import mode. Its listener receives the dialog.
        if (!exportMode) {
            TextView browse = UiFactory.label(context,
                    "浏览其他位置…", 13.0f, UiFactory.accent);
            browse.setGravity(Gravity.CENTER);
            browse.setPadding(0, UiFactory.dp(10.0f), 0,
                    UiFactory.dp(10.0f));
            browse.setBackground(UiFactory.strokedBg(
                    UiFactory.cardBg, 999.0f, UiFactory.accent, 0.7f));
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
    private void checkTopology(ActiveSession session) {
        if (hasCachedCheck(session)) {
            updateLegendText();
            return;
        }
        if (checking) {
            return;
        }
        // Cell keys, signal key, entry signature and time summary are read on the calling thread,
        // so the worker gets a fixed snapshot instead of reading AppState while it changes.
        List<String> entryKeys = currentCells();
        int signalKey = CellInfoPanel.signalKey(AppState.getInstance().getCurrentCell());
        String entrySignature = TrafficTracker.joinEntryKeys(entryKeys);
        String timeSummary = AppState.getInstance().buildTimeSummary();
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

        LinearLayout dialogLayout = UiFactory.verticalLayout(context);
        dialogLayout.setBackground(
                UiFactory.roundedBg(UiFactory.dialogBg, 16.0f));
        int padding = UiFactory.dp(14.0f);
        dialogLayout.setPadding(padding, padding, padding, padding);

        TextView title = UiFactory.label(context,
                "合并 log（可多选）", 15.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.applyTitleStyle(title);
        dialogLayout.addView(title);

        dialogLayout.addView(UiFactory.spacer(context, 6.0f));
        File logDir = GeoLogRecorder.logDir(context);
        dialogLayout.addView(UiFactory.label(context,
                "默认路径：" + StoragePaths.displayPath(logDir), 10.5f, UiFactory.TEXT_SECONDARY));
        dialogLayout.addView(UiFactory.spacer(context, 8.0f));

        List<File> files = GeoLogRecorder.listLogs(context);
        if (files.isEmpty()) {
            TextView empty = UiFactory.label(context,
                    "这个目录里还没有测试数据。\n先回地图点「开始记录」记一条，或把别处的 CSV 放进这个目录再来。",
                    12.0f, UiFactory.TEXT_SECONDARY);
            dialogLayout.addView(empty);
            addCloseButton(dialogLayout, dialog);
            showInDialog(dialog, dialogLayout);
            return;
        }

        TextView countTip = UiFactory.label(context,
                "共 " + files.size() + " 条（按时间从新到旧）—— 点一行切换选中。\n"
                        + "合并后按「时间升序」排成一条；同一时刻被两份都记到的并成一行。",
                10.5f, UiFactory.TEXT_SECONDARY);
        dialogLayout.addView(countTip);
        dialogLayout.addView(UiFactory.spacer(context, 6.0f));

        // LinkedHashSet keeps files in tap order and ignores duplicates. The toggle listeners and
        // the merge listener share this one set.
        LinkedHashSet<File> selectedFiles = new LinkedHashSet<>();
        // Created before the rows because every row's toggle listener receives it, so the button
        // text can follow the selection count.
        TextView mergeButton = UiFactory.button(context,
                "合并已选 0 条（至少两份）", 2);
        mergeButton.setGravity(Gravity.CENTER);
        UiFactory.styleButton(mergeButton, 2);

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
            TextView row = UiFactory.label(context,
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

        dialogLayout.addView(UiFactory.spacer(context, 4.0f));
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
     * The fullScreen flag is set before applyFullScreen runs, so repeated calls apply it only
     * once.
     */
    private void initOnce() {
        if (fullScreen) {
            return;
        }
        fullScreen = true;
        applyFullScreen();
    }
}
