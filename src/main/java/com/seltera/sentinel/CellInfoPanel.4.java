/*
 * Builds three pieces of the map screen's UI: a detail dialog for one replay sample, a dialog
 * listing simulated engineering-parameter archives, and a row of chips for the cells on the
 * current site. Each dialog is a vertical layout of UiFactory labels, rows and cards. Sample data
 * comes from MapView (sample, matched site, coordinates, guess flag), and site data from the
 * aggregator session in CellStatsManager. Click handling is passed to listener classes, which
 * receive this panel plus the dialog, archive or site. refreshChips keeps its last build key in
 * currentFileName, so the chip row is rebuilt only when the cell key, the cell count or the
 * current site changes.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CellInfoPanel {

    private String lastText;
    private boolean expanded;
    int lastIndex = Integer.MIN_VALUE;
    private final Context context;
    final FrameLayout container;
    private final MapView mapView;
    private final TextView cellSummary;
    private TextView titleView;
    /**
     * Holds the same-site cell chips that refreshChips rebuilds; its visibility is also part of
     * the no-rebuild check.
     */
    private final UiFactory.Flow chipFlow; // 底盘
    ScrollView scrollView;
    private View contentView;

    /** 弹出回放中第 idx 个数据点的详情。 */
    final void showPointDetail(int idx) {
        ReplayRecord replay = mapView.getReplay();
        CellSnapshot2 snap = mapView.getSample(idx);
        // Returns before any dialog is created if no replay is loaded or this index has no sample,
        // so nothing appears on screen.
        if (replay == null || snap == null) return;
        SiteInfo site = mapView.getMatchedSite(idx);
        double[] ll = mapView.getPointLatLng(idx);

        // May be null or empty; either case picks the "parameters not imported" card further down
        // instead of a site match.
        ActiveSession session = CellStatsManager.getInstance().aggregator;

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = UiFactory.verticalLayout(context);
        root.setBackground(UiFactory.roundedBackground(UiFactory.colorPanel, 16f));
        int pad = UiFactory.dp(14f);
        root.setPadding(pad, pad, pad, pad);

        // The title is 1-based: idx 0 shows "#1" of pointCount().
        TextView title = UiFactory.label(context,
                "数据点 #" + (idx + 1) + " / 共 " + replay.pointCount(), 15f, UiFactory.colorText);
        UiFactory.emphasize(title);
        root.addView(title);
        root.addView(UiFactory.label(context,
                "卡" + replay.version + (replay.source.isEmpty() ? "" : " " + replay.source)
                        + "　" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(snap.timestampMs)),
                11f, UiFactory.colorTextMuted));
        // Read from the playback position rather than from idx, and also shown 1-based, so it can
        // differ from the title's number.
        int pausedIdx = mapView.getPlaybackIndex() + 1;
        root.addView(UiFactory.label(context, "回放时间已退到第 " + pausedIdx + " / " + replay.pointCount()
                        + " 点，已暂停（按「▶ 播放」从此处继续）",
                10.5f, UiFactory.colorNotice));
        root.addView(UiFactory.spacer(context, 8f));

        // With no coordinates, isDataActive picks the "no anchor to interpolate from" text;
        // otherwise the coordinate is reported as invalid.
        if (ll == null) {
            root.addView(UiFactory.infoRow(context, "位置",
                    snap.isDataActive ? "没有位置（整段都没有可推算的锚点）" : "坐标无效",
                    UiFactory.colorWarn));
        } else {
            // Checked in order: isDataActive (interpolated), then isPrimary (coarse), else
            // measured; snr is rounded to whole metres when present, e.g. 12.6 gives "精度 13 m".
            String originTag = snap.isDataActive ? "推算（按前后两点的位置在时间上插值，图上画空心三角）"
                    : snap.isPrimary ? "粗定位" + (snap.snr == null ? ""
                            : "，精度 " + Math.round(snap.snr) + " m（图上画灰点）")
                    : "实测" + (snap.snr == null ? "" : "，精度 " + Math.round(snap.snr) + " m");
            root.addView(UiFactory.infoRow(context, "位置",
                    String.format(Locale.US, "%.6f, %.6f", ll[0], ll[1]), UiFactory.colorText));
            // Interpolated and coarse positions both get the warning colour; only measured ones
            // are muted.
            root.addView(UiFactory.infoRow(context, "位置来源", originTag,
                    (snap.isDataActive || snap.isPrimary) ? UiFactory.colorWarn : UiFactory.colorTextMuted));
        }
        // A null value is split into "missed this tick" or "file has no such column" by
        // replay.hasSpeed(); otherwise one decimal, e.g. 42.36 gives "42.4 km/h".
        String speedStr = snap.altitude == null
                ? (replay.hasSpeed() ? "这一拍没测到" : "本文件未提供")
                : String.format(Locale.US, "%.1f km/h", snap.altitude);
        root.addView(UiFactory.infoRow(context, "速度", speedStr, UiFactory.colorText));
        // An rsrq of 1 adds the charging note, any other non-null value the discharging note, and
        // null adds nothing; e.g. rsrp 80, rsrq 1 gives "80 %（充电中）".
        String batStr = snap.rsrp == null ? (replay.hasBattery() ? "这一拍没读到" : "本文件未提供")
                : snap.rsrp + " %" + (snap.rsrq == null ? "" : snap.rsrq == 1 ? "（充电中）" : "（放电中）");
        root.addView(UiFactory.infoRow(context, "电量", batStr,
                snap.rsrp == null ? UiFactory.colorTextMuted : UiFactory.colorText));

        root.addView(UiFactory.spacer(context, 6f));

        // The value comes from snap.pci; when isRoaming is set, a note says it was taken from
        // NR_SS_RSRP; rsrpColor applies only to non-null values.
        root.addView(UiFactory.infoRow(context, "RSRP",
                (snap.pci == null ? "这一拍没测到" : snap.pci + " dBm")
                        + (snap.isRoaming ? "（取自 NR_SS_RSRP，LTE 那列为空）" : ""),
                snap.pci == null ? UiFactory.colorTextMuted : UiFactory.rsrpColor(snap.pci)));
        root.addView(UiFactory.infoRow(context, "SINR",
                snap.tac == null ? "这一拍没测到" : snap.tac + " dB",
                snap.tac == null ? UiFactory.colorTextMuted : UiFactory.sinrColor(snap.tac)));
        // hasNrSignal decides between per-value "not measured" text and one muted row saying the
        // whole file lacks 5G columns.
        if (replay.hasNrSignal()) {
            String nrRsrp = snap.cellId == null ? "未测到" : snap.cellId + " dBm";
            String nrSinr = snap.eci == null ? "未测到" : snap.eci + " dB";
            root.addView(UiFactory.infoRow(context, "5G SS RSRP/SINR", nrRsrp + " / " + nrSinr, UiFactory.colorText));
        } else {
            root.addView(UiFactory.infoRow(context, "5G SS RSRP/SINR", "本文件未提供", UiFactory.colorTextMuted));
        }

        root.addView(UiFactory.spacer(context, 6f));

        // Only counts as unrecorded when both the site-cell text and the PCI are missing; either
        // one alone still gives a normal row.
        boolean unrecorded = snap.operatorName.isEmpty() && snap.simSlot < 0;
        // E.g. networkType "LTE", operatorName empty and simSlot 5 gives "LTE 未提供站号-小区号".
        String serving = unrecorded ? "本拍未记录"
                : (snap.networkType.isEmpty() ? "" : snap.networkType + " ")
                + (snap.operatorName.isEmpty() ? "未提供站号-小区号" : snap.operatorName);
        root.addView(UiFactory.infoRow(context, "占用小区", serving,
                unrecorded ? UiFactory.colorWarn : UiFactory.colorText));
        root.addView(UiFactory.infoRow(context, "PCI",
                snap.simSlot >= 0 ? String.valueOf(snap.simSlot) : "本拍未记录",
                snap.simSlot < 0 ? UiFactory.colorTextMuted : UiFactory.colorText));
        root.addView(UiFactory.infoRow(context, "频率", describeFrequency(snap, site), UiFactory.colorText));

        root.addView(UiFactory.spacer(context, 6f));

        // Sets the title and colour of the matched-site card: a PCI-only nearest match warns, an
        // exact key match uses the OK colour.
        boolean deduced = mapView.isGuessedMatch(idx);
        // Three cases follow: no parameter data, data but no matched site, and a matched site.
        if (session == null || session.isEmpty()) {
            root.addView(UiFactory.infoCard(context, "工参",
                    "还没导入工参，无法核对这一点占的是哪个站。（导入工参后重开这一页即可）",
                    UiFactory.colorTextMuted, 11.5f));
        } else if (site == null) {
            String hint = mapView.getUnmatchedHint();
            // Names the cell by operatorName, or falls back to "PCI" plus simSlot when that text
            // is empty.
            root.addView(UiFactory.infoCard(context, "工参（没认出来）",
                    unrecorded ? "这一拍没记服务小区身份（站号-小区号和 PCI 都是空的），无从匹配。"
                            : (snap.operatorName.isEmpty() ? "PCI" + snap.simSlot : snap.operatorName)
                            + "：工参里没匹配到。", UiFactory.colorWarn, 11.5f));
            if (hint != null)
                root.addView(UiFactory.label(context, hint, 10.5f, UiFactory.colorTextMuted));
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
            root.addView(UiFactory.infoCard(context,
                    deduced ? "工参（仅按 PCI 就近认到，可能误配）" : "工参（站号-小区号精确命中）", sb.toString(),
                    deduced ? UiFactory.colorWarn : UiFactory.colorOk, 11.5f));
        }

        root.addView(UiFactory.spacer(context, 10f));
        TextView close = UiFactory.label(context, "关闭", 13f, UiFactory.colorTextMuted);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        close.setBackground(UiFactory.outlinedBackground(UiFactory.colorSurface, 999f, UiFactory.colorStroke, 0.5f));
        // The listener receives both this panel and the dialog it belongs to.
        close.setOnClickListener(new DismissClickListener3(this, dialog));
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
        LinearLayout root = UiFactory.verticalLayout(context);
        root.setBackground(UiFactory.roundedBackground(UiFactory.colorPanel, 16f));
        int pad = UiFactory.dp(14f);
        root.setPadding(pad, pad, pad, pad);

        TextView title = UiFactory.label(context, "模拟工参导入（选一份呈现）",
                15f, UiFactory.colorText);
        UiFactory.emphasize(title);
        root.addView(title);
        root.addView(UiFactory.spacer(context, 6f));
        root.addView(UiFactory.label(context, "多卡采到的合成这一份：一个小区一行，哪家运营商采到就在那一列写「是」（电联共享的同一个小区会在「电信」「联通」两列都写是；另一张卡此刻也驻留在同一个站号-小区号上时，也算它标上）。图上按当前卡的运营商过滤 —— 卡2 是电信就只画标了电信的行，所以共用站点切到哪张卡都画得出来。",
                10.5f, UiFactory.colorTextMuted));
        root.addView(UiFactory.spacer(context, 6f));

        File importDir = CollectManager.getImportDir(context);
        root.addView(UiFactory.label(context, "保存路径：" + FileStore.getDisplayPath(importDir), 10.5f, UiFactory.colorTextMuted));
        root.addView(UiFactory.spacer(context, 8f));

        // Only CSV files from the import list are shown; the "newest first" wording relies on the
        // order this list comes back in.
        List<File> archives = CollectManager.listAllCsvFiles(CollectManager.listImportFiles(context));
        if (archives.isEmpty()) {
            root.addView(UiFactory.label(context,
                    "这个目录里还没有模拟工参存档。\n去「工具箱 → 基站数据库采集」打开采集开关跑一段，那一步才会产生存档。",
                    12f, UiFactory.colorTextMuted));
        } else {
            root.addView(UiFactory.label(context,
                    "共 " + archives.size() + " 份（按时间从新到旧，点一份即呈现）",
                    10.5f, UiFactory.colorTextMuted));
            root.addView(UiFactory.spacer(context, 6f));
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
                    line.append("\n采集时间 ").append(CollectManager.formatDateTime(ai.timestamp))
                            .append("　").append(ai.countDistinctNames()).append(" 站 / ")
                            .append(ai.size()).append(" 小区");
                    String ops = CollectManager.operatorSummary(ai);
                    if (!ops.isEmpty()) line.append("\n").append(ops);
                } else {
                    line.append("\n（读不出来：文件不完整，或不是本功能写的）");
                }
                TextView tv = UiFactory.label(context, line.toString(), 11.5f, UiFactory.colorText);
                tv.setPadding(UiFactory.dp(10f), UiFactory.dp(8f), UiFactory.dp(10f), UiFactory.dp(8f));
                tv.setBackground(UiFactory.outlinedBackground(UiFactory.colorSurface, 16f, UiFactory.colorStroke, 0.5f));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(0, 0, 0, UiFactory.dp(6f));
                tv.setOnClickListener(new ImportConfirmListener(this, dialog, ai, f));
                root.addView(tv, lp);
            }
            if (archives.size() > n)
                root.addView(UiFactory.label(context, "（只列最近的 " + n + " 份）", 10.5f, UiFactory.colorTextMuted));
        }

        // The close button and the final dialog display go through the shared helpers rather than
        // the inline sizing used for the point detail.
        addCloseButton(root, dialog);
        showInDialog(dialog, root);
    }

    // ==================== 邻区底盘 ====================

    private String currentFileName;

    /** 刷新同站小区 chip 行：当前小区高亮；没有工参或同站只有一个小区时隐藏。 */
    private void refreshChips(ActiveSession session) {
        String lastKey = mapView.getCurrentCellKey();
        // Hidden when there is no current cell key or no parameter data to look up sites in.
        if (lastKey == null || session == null || session.isEmpty()) {
            hidePanel();
            return;
        }
        List<SiteInfo> cells = session.sitesFor(lastKey);
        // A site with only one cell has nothing to switch between, so the row is hidden.
        if (cells.size() <= 1) {
            hidePanel();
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
            String label = describeCell(s);
            TextView chip = UiFactory.label(context, label, 11f, isCurrent ? UiFactory.colorWarn : UiFactory.colorText);
            chip.setBackground(UiFactory.outlinedBackground(UiFactory.colorSurface, 999f,
                    isCurrent ? UiFactory.colorWarn : UiFactory.colorStroke, isCurrent ? 1f : 0.5f));
            chip.setPadding(UiFactory.dp(8f), UiFactory.dp(5f), UiFactory.dp(8f), UiFactory.dp(5f));
            chip.setClickable(true);
            // Each chip passes its own SiteInfo to the listener, so a click acts on that cell
            // rather than on the current one.
            chip.setOnClickListener(new ReportRowClickListener(this, s));
            chipFlow.addView(chip);
        }
        chipFlow.setVisibility(View.VISIBLE);
    }

}
