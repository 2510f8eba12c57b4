/*
 * Builds the text and button states of an Android panel covering the serving cell, recording,
 * track playback and the per-card selector, reading shared state from CellStatsManager,
 * GeoLogRecorder, DiagPointSwitch and the map view. Each refresh method returns early until its
 * views exist or the map is in the matching mode, and writes labels through setTextIfChanged.
 * refreshRecordingStatus and refreshPlaybackInfo share one area: the header row is shown outside
 * playback, while the content row and hint badge are shown only during playback. Static helpers
 * build a per-cell station summary and format durations and distances for these labels.
 */
package com.seltera.sentinel;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CellInfoPanel {

    final Context context;
    final RecorderControl controller;
    final MapView mapView;

    ScrollView scrollView;
    private TextView rsrpButton;
    private TextView sinrButton;
    private TextView readingView;
    private SeekBar seekBar;
    private LinearLayout cardList;
    private LinearLayout bottomBar3;
    private View notificationAnchor;
    /**
     * Key of the card list that refreshCardList last built, from the selected index plus each
     * tracker's lastLac and operatorName; an equal key lets the rebuild be skipped.
     */
    private String currentFingerprint;
    private boolean exporting;

    /**
     * When non-null, refreshPlaybackInfo names its slotLabel in the hint and shows cardLabel with
     * it; when null, cardLabel is emptied and hidden.
     */
    private CellSnapshot3 cardInfo;
    private LinearLayout headerRow;
    private LinearLayout contentRow;
    private LinearLayout playPanel;

    /**
     * Read by refreshRecordingStatus to style askNameToggle and to add a note to the idle status
     * text.
     */
    boolean askNameOnSave;
    TextView askNameToggle;

    private TextView startButton;
    private TextView pauseButton;
    private TextView stopButton;
    private TextView customNameLabel;
    TextView cellView;

    private TextView playButton;
    private TextView speedButton;

    private TextView hintBadge;
    private TextView cardLabel;

    boolean isPlaying;
    /**
     * Shown as a multiplier on speedButton, so the default reads ×4.
     */
    long playbackSpeed = 4L;

    /**
     * Formatted by formatDuration as milliseconds; for example, 125000 shows as 02:05 in the
     * playback progress text.
     */
    long distanceDone;
    private String currentName;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView hintLabel;
    private final UiFactory.Flow chipFlow;

    final void refreshPlaybackInfo() {
        // Does nothing outside playback mode, so the track and index read below always come from
        // an active playback.
        if (mapView == null || !mapView.isPlaybackMode()) {
            return;
        }

        setTextIfChanged(playButton, isPlaying ? "‖ 暂停" : "▶ 播放");
        setTextIfChanged(speedButton, "×" + playbackSpeed);

        CellSnapshot3 state = mapView.getPlaybackTrack();
        int index = mapView.getPlaybackIndex();
        // The index is zero-based, so it is shown plus one: index 9 of a 120-point track prints 第
        // 10/120 点. The clock time is appended only when the timestamp is positive.
        String position = "第 " + (index + 1) + "/" + state.getPointCount() + " 点"
                + " · 已到 " + formatDuration(distanceDone) + " / "
                + formatDuration(state.getTotalDuration());
        long elapsed = mapView.getPlaybackTimestamp();
        if (elapsed > 0) {
            position += " · " + formatTime(elapsed);
        }
        String info = position
                + "　色标=" + (DiagPointSwitch.isSinrOnly() ? "SINR" : "RSRP");
        boolean fullMode = state.hasAccuracy();
        boolean speedAvailable = state.hasSpeed();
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
            info += "　（这份文件里还有卡" + cardInfo.slotLabel + "）";
        }
        setTextIfChanged(hintBadge, info);
        setTextIfChanged(cardLabel, swap ? "看卡" + cardInfo.slotLabel : "");
        setViewVisible(cardLabel, swap);
    }

    // 把各小区对到工参站号，定不到站的写明原因
    static ScanBucket buildStationSummary(CellImport importer,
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
            SiteInfo site = importer.findSite(cell.cellKey);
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
        CellImport importer = stats.aggregator;
        GnssSnapshot fix = stats.recorder == null ? null : stats.recorder.getLastFix();

        StringBuilder sb = new StringBuilder();

        sb.append("本机定位（WGS-84）\n");
        // A missing fix and an unusable fix produce the same single line, and the cell sections
        // still follow.
        if (fix == null || !fix.isUsable) {
            sb.append(formatLine("定位", "本机未定位（刚刚丢失？）"));
        } else {
            sb.append(formatLine("经纬度", CoordTransform.formatCoord(fix.longitude) + ", " + CoordTransform.formatCoord(fix.latitude)));
            sb.append(formatLine("定位精度",
                    fix.accuracy > 0 ? Math.round(fix.accuracy) + " m" : "本机未上报"));
            sb.append(formatLine("定位时刻",
                    DisplayFormat.formatClock(fix.timestamp) + "（" + DisplayFormat.formatAge(fix.timestamp) + "）"
                            + (fix.provider != null && !fix.provider.isEmpty() ? "　" + fix.provider : "")));
        }

        // Without a modem snapshot, only the location section is returned.
        if (od1 == null) {
            sb.append("\nmodem 还没读到数据，暂不显示驻留小区。\n");
            return sb.toString();
        }

        // The NR figures are used whenever NR is present at all. In the mode chain, NSA (NR plus
        // an LTE radioTech) is tested first, so an NSA cell shows NR PCI, channel and band here
        // and also gets the LTE anchor line further down.
        boolean nr = od1.hasNr || "NR".equals(od1.radioTech);
        sb.append("\n驻留小区\n");
        String mode;
        if (od1.hasNr && "LTE".equals(od1.radioTech)) {
            mode = "NSA（LTE 锚点 + NR 小区）";
        } else if ("NR".equals(od1.radioTech)) {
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
                    + (od1.nrArfcn > 0 ? od1.nrArfcn : "—") + " / "
                    + DisplayFormat.formatOperator(od1.nrBandLabel, od1.nrBand, true, od1.nrBandDetail)));
            // Frequency is printed with two decimals; a value of zero or less and a negative TAC
            // are both shown as a dash.
            sb.append(formatLine("频点 / TAC", (od1.nrFrequencyMhz > 0 ? String.format(Locale.US, "%.2f", od1.nrFrequencyMhz) + " MHz" : "—")
                    + " / " + (od1.nrTac >= 0 ? od1.nrTac : "—")));
        } else {
            sb.append(formatLine("PCI / 频点 / 频段", String.valueOf(od1.ltePci >= 0 ? od1.ltePci : "—") + " / "
                    + (od1.lteEarfcn > 0 ? od1.lteEarfcn : "—") + " / "
                    + DisplayFormat.formatOperator(od1.lteBandLabel, od1.lteBand, false, od1.lteBandDetail)));
            sb.append(formatLine("频点 / TAC", (od1.lteFrequencyMhz > 0 ? String.format(Locale.US, "%.2f", od1.lteFrequencyMhz) + " MHz" : "—")
                    + " / " + (od1.lteTac >= 0 ? od1.lteTac : "—")));
        }
        // Only in NSA is the LTE anchor listed separately; its band part is added only when
        // lteBand is positive.
        if (od1.hasNr && "LTE".equals(od1.radioTech)) {
            sb.append(formatLine("LTE 锚点", (od1.ltePci >= 0 ? "PCI " + od1.ltePci : "PCI 本机未上报")
                    + (od1.lteEarfcn > 0 ? " / 频点 " + od1.lteEarfcn : "")
                    + (od1.lteBand > 0 ? " / " + DisplayFormat.formatOperator(od1.lteBandLabel, od1.lteBand, false, od1.lteBandDetail) : "")));
        }

        String rsrp = "RSRP ";
        sb.append(formatLine("实测", nr
                ? "SS-RSRP " + DisplayFormat.formatInteger(od1.nrRsrp) + " / SS-RSRQ " + DisplayFormat.formatInteger(od1.nrRsrq) + " / SS-SINR " + DisplayFormat.formatInteger(od1.nrSinr)
                : rsrp + DisplayFormat.formatInteger(od1.lteRsrp) + " / RSRQ " + DisplayFormat.formatInteger(od1.lteRsrq) + " / SINR " + od1.getRsrpCachedText()));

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
        if (od1.bandwidthKhz > 0) {
            String text = BandTable.formatFrequency(od1.bandwidthKhz);
            // When BandTable cannot format the reported width, the raw kHz value is shown with a
            // note that it was not recognised.
            if (text == null || text.isEmpty()) {
                text = od1.bandwidthKhz + " kHz（未识别的带宽值）";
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

        CellSelection match = importer.matchCell(od1);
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
        sb.append(formatLine("方位角 / 下倾角 / 挂高", formatBearing(site.downloadSpeed) + " / " + formatBearing(site.uploadSpeed) + " / " + formatDistance(site.latency)));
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
        if (bottomBar3 != null) {
            bottomBar3.setVisibility(trackers.isEmpty() ? View.GONE : View.VISIBLE);
        }
        StringBuilder fingerprintBuilder = new StringBuilder();
        fingerprintBuilder.append(stats.selectedIndex).append('|');
        for (CellStateTracker tracker : trackers) {
            fingerprintBuilder.append(tracker.lastLac).append(':')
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
            // The card number is lastLac plus one when lastLac is non-negative, otherwise the list
            // position plus one; for example, lastLac 0 gives 卡1, and an unknown tracker at
            // position 1 gives 卡2.
            int label = (tracker.lastLac >= 0) ? tracker.lastLac + 1 : (i + 1);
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
        List dots = SimDriveTest.listCurrentOperatorCells();
        boolean show = SimDriveTest.isShowEnabled(context) && dots != null && !dots.isEmpty();
        mapView.setSimulatedCells(show ? dots : null);
        mapView.setSimulatedCellsVisible(show);
    }
}
