/*
 * Builds and refreshes the map screen's Android views: a bottom bar for recording and playback, a
 * floating playback info footer, the selection info panel, and the rows shown in site and cell
 * pick dialogs. Fields hold shared state: buildControls and buildFooter create the views, and
 * refreshInfoPanel, seekTo, cycleSpeed and setProgressValue later update them, checking for null
 * views first so they can run before the views exist. Recording goes through controller.start and
 * reports the outcome through showStatus. Playback keeps distanceDone and the 0–1000 seek bar in
 * step. Most setters compare before writing so unchanged values cause no view update.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;

public class MapScreenUi {
    private static final long MAX_STEP = 120L;
    /**
     * Preference holding the ask-name flag as an int; buildControls reads it once and treats any
     * nonzero value as on.
     */
    private static final String PREF_CUSTOM_NAME = "rec.customname";
    /**
     * SPEED_STEPS holds the playback multipliers that cycleSpeed steps through; the default
     * playbackSpeed of 4 is the second entry, so the first tap moves to 16.
     */
    private static final long DEBOUNCE_MS = 2000L; private static final long[] SPEED_STEPS = {1L, 4L, 16L, 60L, 120L, 240L};
    boolean askNameOnSave;
    private int selectedIndex;
    boolean fullScreen;
    private LinearLayout bottomBar2;    private LinearLayout headerRow;    private LinearLayout contentRow;
    private TextView startButton;
    private TextView pauseButton;
    private TextView stopButton;
    private TextView customNameLabel;
    TextView askNameToggle;
    private TextView cellView;
    private TextView exitPlaybackButton;
    private TextView sinrView;
    private TextView cardLabel;
    private TextView hintBadge;
    private SeekBar seekBar;
    private LinearLayout footerLayout;
    private FrameLayout.LayoutParams footerParams;
    /**
     * Key of the selection last shown by refreshInfo ("me", "site:…" or "cell:…"); it is null when
     * nothing is selected, so the next selection always counts as new and scrolls the panel to the
     * top.
     */
    private String lastKey;
    private TextView infoText1;
    private String currentFileName;
    private TextView infoText2;
    private boolean hasPending;
    boolean isPlaying;
    /**
     * Playback position as a time offset from the track's startTime, in the same units as
     * TrackPoint.time; seekTo keeps it within 0..playbackDuration() when the duration is positive.
     */
    long distanceDone;
    CellImport checkedTopology;
    List occupants;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    long playbackSpeed = 4L;
    String cardName = "";
    /**
     * Starts at Integer.MIN_VALUE, which differs from the 0 that cardKey returns for a missing
     * reading.
     */
    int lastKeyHash = Integer.MIN_VALUE;
    private String keyHint = "";
    /**
     * When seekTo pauses playback it removes any pending post of this runnable from mainHandler.
     */
    private final Runnable hideRunnable = new ProgressTicker(this);
    final Context context;
    final RecorderControl controller;
    final MapView mapView;
    private UiFactory.Flow container;
    private TextView[] tabButtons;
    TextView infoLabel;
    private final TextView hintLabel;
    ScrollView scrollView;
    private View anchorView;

    final void startRecording(String name) {
        // A null result means no recording file could be created; the status is still refreshed so
        // the buttons show that nothing started.
        RecordingStart started = controller.start(name);
        if (started == null) {
            showStatus("记录文件建不出来（存储或权限）—— 本次记录没有开始");
            refreshRecordingStatus();
            return;
        }
        // The message lists the title, the name prefix if there is one, the file path, any sources
        // that failed to open, and a warning when the cell reading service is not running.
        StringBuilder builder = new StringBuilder();
        builder.append("开始记录　");
        builder.append(started.title);
        if (!started.namePrefix.isEmpty()) {
            builder.append("　名字前缀「");
            builder.append(started.namePrefix);
            builder.append("」");
        }
        builder.append("\n记录文件 ");
        builder.append(filePath(started.file));
        if (!started.failed.isEmpty()) {
            builder.append("\n注意：");
            builder.append(joinNames(started.failed));
            builder.append(" 没开成（见状态行）");
        }
        builder.append("\n1 秒 1 拍，两张卡各一行（位置 + 信号）");
        if (!CellStatsManager.getInstance().isServiceRunning()) {
            builder.append("\n（本机读数当前没在跑，位置与值可能要等一会儿才有）");
        }
        showStatus(builder.toString());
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
    private boolean isSameSelection(CellImport cell) {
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
        askNameOnSave = ConfigPrefs.getInt(context, PREF_CUSTOM_NAME, 0) != 0;
        askNameToggle = UiFactory.createTextPill(context,"自定义命名", askNameOnSave, 11f);
        askNameToggle.setOnClickListener(new AskNameToggleListener(this));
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
        sinrView = makeButton("×" + playbackSpeed, UiFactory.ACCENT, new ResetTask(this));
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
        contentRow.addView(sinrView);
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
        CellImport aggregator = CellStatsManager.getInstance().aggregator;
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
        // The link count uses the aggregator's neighbours of the site when a topology is loaded,
        // and otherwise the site's own items.
        int links = ((aggregator == null ? site.items : aggregator.neighborsOf(site.note)) ).size();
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
        if (aggregator != null) {
            // Uses lookupName when the site record has no name; the subtitle is added only when it
            // differs from the site's note.
            String subtitle = aggregator.lookupSite(site.note).name;
            if (subtitle == null) subtitle = aggregator.lookupName(site.note);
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

    private View buildCellRow(NeighborCellRecord site, Dialog dialog, boolean[] selected) {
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
        CellImport aggregator = CellStatsManager.getInstance().aggregator;
        SiteInfo site = mapView.selectedCell();
        String key = "";
        // With nothing selected, the panel is hidden only if it is still showing (8 is View.GONE),
        // so repeated calls do no view work.
        if (site == null && mapView.selectedSite() == null && !mapView.isSelfSelected()) { 
            lastKey = null;
            if (anchorView.getVisibility() != 8) {
                hintLabel.setText("");
                hidePanel();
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
        hintLabel.setText(describeCell(aggregator));
        refreshChips(aggregator);
        
        // 0 is View.VISIBLE; margins are recomputed only when visibility actually changes.
        if (anchorView.getVisibility() != 0) { 
            anchorView.setVisibility(0);
            updateLayoutMargins();
        }
    }

    // Key of the card a cell list belongs to; 0 when no card is known.
    private static int cardKey(CardReading reading) {
        if (reading == null) {
            return 0;
        }
        String primary = reading.primaryName;
        // Uses primaryName unless it is null or blank, and otherwise secondaryName.
        return CellImport.nameKey(primary != null && !primary.trim().isEmpty() ? reading.primaryName : reading.secondaryName);
    }

    final void seekTo(int index) {
        // Missing tracks and out-of-range indices are ignored; a valid seek always pauses
        // playback.
        if (mapView != null && mapView.hasPlayback()) {
            PlaybackTrack track = mapView.playbackTrack();
            if (track != null && index >= 0 && index < track.points.size()) {
                isPlaying = false;
                mainHandler.removeCallbacks(hideRunnable);
                long duration = playbackDuration();
                // The offset from the track start is clamped to 0..duration. Progress is per
                // mille: duration 600000 with offset 150000 gives 250. A zero duration gives
                // progress 0.
                long offset = ((TrackPoint) track.points.get(index)).time - track.startTime;
                if (offset < 0L) {
                    offset = 0L;
                }
                distanceDone = duration > 0L && offset > duration ? duration : offset;
                mapView.seekToIndex(index);
                setProgressValue(duration > 0L ? (int) Math.round(distanceDone * 1000.0 / duration) : 0);
                updatePlayback();
                refreshInfoPanel();
            }
        }
    }

    private String cellLabel(SiteInfo cell) {
        // Band and PCI are added only when known, and a pci below 0 means absent; for example,
        // band n78 and pci 12 give "<name> n78 PCI12".
        StringBuilder builder = new StringBuilder(displayName(cell.cellName));
        if (!cell.bandName.isEmpty()) {
            builder.append(' ');
            builder.append(cell.bandName);
        }
        if (cell.pci >= 0) {
            builder.append(" PCI");
            builder.append(cell.pci);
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
                setTabSelected(i, false);
            }
        }
        updateLayoutMargins();
    }

    private String servingCellText(CardReading reading) {
        if (reading == null) {
            return "服务小区：—";
        }
        String slot = reading.slotLabel();
        // Tells apart a serving cell that was not reported, with a note on what is missing, from
        // one that was reported without any identifier.
        if (!reading.servingReported) {
            return "[" + slot + "] 服务小区本机未上报（" + ReportDiagnostics.describeMissing(reading) + "）";
        }
        String cellId = reading.servingCellId();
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
        if (fullScreen == on) {
            return;
        }
        fullScreen = on;
        applyLayoutMode();
        showStatus(on ? "已全屏：只留地图与地图上的操作件，「恢复」在右上角"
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
        setTextIfChanged(sinrView, "×" + playbackSpeed);
        // Only an active playback is updated with the new speed.
        if (isPlaying) {
            updatePlayback();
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
        applySelectedStyle(view, selected, style);
    }
}
