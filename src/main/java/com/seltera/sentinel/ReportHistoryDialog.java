/*
 * Builds a modal dialog listing saved diagnostic report files. showReports creates an instance and
 * showWindow calls refresh before showing, so the dialog opens already filled. refresh asks
 * ReportStore to rescan and convert old reports, then records the storage state. It then reloads
 * the reports list from every report directory and rebuilds the whole content layout from scratch.
 * Each card and bar hands this instance to a click handler class, which calls back into
 * package-private methods such as confirmDelete, deleteReport, shareFile, requestStoragePermission
 * and refresh. Deleting ends in refresh, so the list, counts and storage bars are redrawn together
 * rather than patched.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ReportHistoryDialog {
    /**
     * Holds one entry per distinct timestamp label, sorted by DescendingComparator3. loadReports clears
     * and refills it and rebuild reads it, so it only reflects the latest refresh.
     */
    private final List<ReportFile> reports = new ArrayList<ReportFile>();

    /** 最近一次刷新时转换过来的旧报告份数，用于界面提示。 */
    private int convertedCount;
    /**
     * Left package-private, so the listener classes that receive this instance can read the
     * context and the dialog.
     */
    final Context context;
    final Dialog dialog;
    /**
     * Root of the dialog. rebuild empties and refills it, so any view added from outside is lost
     * on the next refresh.
     */
    private final LinearLayout content;

    /**
     * Only sets up the empty rounded card in a window with no title; nothing is loaded until
     * showWindow calls refresh. Being private, showReports is the only way to create one.
     */
    private ReportHistoryDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = UiFactory.createVerticalLayout(context);
        content.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16));
        int page = UiFactory.dp(18);
        content.setPadding(page, page, page, page);
        dialog.setContentView(content);
    }

    /** 最近一次刷新时的存储状态，-1 表示尚未刷新。 */
    int permissionState = -1;

    /** 二次确认再删：删掉之后没有回收站，恢复不了。 */
    final void confirmDelete(final ReportFile item) {
        // With no file there is nothing to delete, so a null item or a null file returns silently
        // instead of opening an empty prompt.
        if (item == null || item.file == null) return;
        // A second dialog stacked over the history dialog. Both button handlers receive it so they
        // can close it.
        final Dialog ask = new Dialog(context);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = UiFactory.createVerticalLayout(context);
        box.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16));
        int pad = UiFactory.dp(18);
        box.setPadding(pad, pad, pad, pad);

        TextView titleView = UiFactory.createText(context, "删除这份报告？", 17, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(titleView);
        box.addView(titleView);

        String name = ReportStore.getDisplayPath(item.file);
        // Repeats the card's time and summary so the user can check which report the prompt is
        // about.
        box.addView(UiFactory.createNoteCard(context,
                formatTime(item.startTime) + "\n" + item.buildSummary(), UiFactory.TEXT_SECONDARY));
        box.addView(UiFactory.createNoteCard(context,
                "只删这一个文件（" + name + "），其它报告不受影响。删掉之后没有回收站，恢复不了。",
                UiFactory.WARN));

        LinearLayout buttons = UiFactory.createRow(context);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, UiFactory.dp(14), 0, 0);
        buttons.setLayoutParams(bp);

        TextView no = UiFactory.createButton(context, "取消", 1);
        no.setOnClickListener(new DialogDismissListener5(this, ask));
        buttons.addView(no, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView yes = UiFactory.createButton(context, "删除", 2);
        yes.setTextColor(UiFactory.BAD);
        // The item travels inside the handler, so confirming always acts on the card the prompt
        // was opened from.
        yes.setOnClickListener(new DialogDismissListener6(this, ask, item));
        LinearLayout.LayoutParams yp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        yp.setMargins(UiFactory.dp(8), 0, 0, 0);
        buttons.addView(yes, yp);

        box.addView(buttons);
        ask.setContentView(box);
        ask.show();
        // The window is sized after show, in the same order showWindow uses.
        Window win = ask.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 88% of the screen, capped at dp(380). For example, a 1080 px wide
            // screen gives 950 px (the float is truncated), which is used unless dp(380) is
            // smaller.
            int w = Math.min((int) (context.getResources().getDisplayMetrics().widthPixels * 0.88f),
                    UiFactory.dp(380));
            win.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** 当前安装版本的 apk 文件名（如「网优大师-v1.0.7.apk」），取不到版本时返回 null。 */
    final String apkFileName() {
        try {
            // Builds the name from the installed versionName. Any throwable, for example from the
            // package lookup, returns null instead.
            String vn = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return "网优大师-v" + vn + ".apk";
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** 真正删：失败要明确告诉用户而不是装作成功了，列表无论如何都刷新一遍。 */
    final void deleteReport(final ReportFile item) {
        // The result array is read by position: r[0] > 0 counts as success, and r[2] is formatted
        // as the number of bytes freed. r[1] is not used here.
        long[] r = DiagnosticCleaner.deleteUserFiles(Collections.singletonList(item.file));
        if (r[0] > 0) {
            Toast.makeText(context, "已删除 · 释放 " + DiagnosticCleaner.formatBytes(r[2]), Toast.LENGTH_LONG).show();
            refresh();
        } else {
            Toast.makeText(context, "没能删掉（文件可能正被其它应用占用，或被系统保护）", Toast.LENGTH_LONG).show();
            // Refreshes on failure too, so the list is rebuilt from disk whatever the outcome was.
            refresh();
        }
    }

    /** 把文件交给系统的分享选择器；文件不存在时提示用户。 */
    final void shareFile(File file) {
        // isFile is also false for a directory or for a file removed since the list was built. A
        // stale card therefore ends here with a toast instead of sharing nothing.
        if (file == null || !file.isFile()) {
            Toast.makeText(context, "文件不在了（可能被清理软件删掉了）", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String mime = "text/html";
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            // The file goes out as a FileShareProvider content Uri. The read-grant flag on the
            // next line lets the chosen app open it.
            send.putExtra(Intent.EXTRA_STREAM, FileShareProvider.getUriForFile(file));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent choose = Intent.createChooser(send, "导出诊断报告");
            choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // context 不一定是 Activity
            context.startActivity(choose);
        } catch (Throwable t) {
            Toast.makeText(context, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 存储状态不正常时的授权 / 刷新按钮行；状态为 0 时返回 {@code null}。 */
    private View buildPermissionBar() {
        int state = ReportStore.getStorageState();
        // State 0 means there is nothing to fix, so rebuild adds no bar. Any other value gets one.
        if (state == 0) return null;

        final LinearLayout row = UiFactory.createRow(context);
        row.setGravity(Gravity.CENTER_VERTICAL);

        // States 2 and 1 get their own labels. Every other non-zero state falls back to the
        // recheck label.
        String label = state == 2 ? "去开「所有文件」权限"
                : state == 1 ? "授权存储" : "重新检查";
        TextView grant = UiFactory.createButton(context, label, 2);
        grant.setOnClickListener(new ActionClickListener10(this));
        row.addView(grant, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView refresh = UiFactory.createButton(context, "刷新", 1);
        refresh.setOnClickListener(new ToastClickListener2(this));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(UiFactory.dp(8), 0, 0, 0);
        row.addView(refresh, rp);

        return row;
    }

    /**
     * Every listener on the card captures the same item, so view, export, tap and long press all
     * act on this report.
     */
    private View buildReportItem(final ReportFile item) {
        LinearLayout card = UiFactory.createVerticalLayout(context);
        int pad = UiFactory.dp(11);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 12));

        LinearLayout head = UiFactory.createRow(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView time = UiFactory.createText(context, formatTime(item.startTime), 13, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(time);
        head.addView(time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // endTime holds the file length set by loadReports, which is why it goes through
        // formatSize.
        head.addView(UiFactory.createText(context, formatSize(item.endTime), 11, UiFactory.TEXT_SECONDARY));
        card.addView(head);

        card.addView(UiFactory.createText(context, item.buildSummary(), 11, UiFactory.ACCENT));

        String name = ReportStore.getDisplayPath(item.file);
        TextView fileText = UiFactory.createText(context, name, 10.5f, UiFactory.ACCENT);
        // OR-ing the underline bit into the flags keeps any paint flags the factory already set.
        fileText.setPaintFlags(fileText.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.setMargins(0, UiFactory.dp(3), 0, 0);
        card.addView(fileText, fp);

        LinearLayout actions = UiFactory.createRow(context);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.setMargins(0, UiFactory.dp(7), 0, 0);
        actions.setLayoutParams(ap);

        TextView open = UiFactory.createButton(context, "查看详细报告", 2);
        open.setOnClickListener(new ReportItemClickListener(this, item));
        actions.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView export = UiFactory.createButton(context, "导出", 1);
        export.setOnClickListener(new ItemActionListener(this, item));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ep.setMargins(UiFactory.dp(8), 0, 0, 0);
        actions.addView(export, ep);
        card.addView(actions);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces cards apart inside the scroll list. The card sets its own
        // layout params, so rebuild adds it without any.
        lp.setMargins(0, 0, 0, UiFactory.dp(8));
        card.setLayoutParams(lp);

        card.setOnClickListener(new ReportClickListener(this, item));
        card.setOnLongClickListener(new LongClickDelegate(this, item));
        return card;
    }

    /**
     * 按存储状态处理授权：状态 2 跳系统的「所有文件访问」设置页，状态 1 走运行时权限请求，
     * 其它情况直接刷新并提示当前状态。
     */
    final void requestStoragePermission() {
        // Reads the state again rather than using permissionState, so any change since the last
        // refresh is seen.
        int state = ReportStore.getStorageState();
        if (state == 2) {
            // State 2 returns here without refreshing. A toast is shown only when requestAllFilesAccess
            // returns false.
            if (!ReportStore.requestAllFilesAccess(context)) {
                Toast.makeText(context, "这台机器没有「所有文件访问」设置页，打不开。",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (state == 1) {
            String perm = ReportStore.getLegacyPermission();
            // The runtime request needs an Activity and a non-null name. With a plain Context or a
            // null name, the code falls through to refresh and the toast below.
            if (context instanceof Activity && perm != null) {
                ((Activity) context).requestPermissions(
                        new String[]{perm}, 2001);
                return;
            }
        }
        // Reached for every state other than 2, and for state 1 when no request could be made.
        refresh();
        Toast.makeText(context, ReportStore.getHistoryTitle(), Toast.LENGTH_LONG).show();
    }

    private void showWindow() {
        // Refresh runs before show, so the dialog never appears with an empty layout.
        refresh();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 92% of the screen, capped at dp(400). For example, 1000 px gives 920 px
            // unless dp(400) is smaller. The height wraps the content, whose report list is fixed
            // at dp(340).
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92f);
            window.setLayout(Math.min(width, UiFactory.dp(400)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        watchFocus();
    }

    private static String formatTime(long t) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared. The
        // output uses the device's default time zone, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t));
    }

    private static long parseTime(String stamp, long fallback) {
        // Any parse failure returns fallback, including a null stamp. loadReports passes
        // lastModified here, so a stamp that cannot be parsed still gets a time.
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).parse(stamp);
            return d == null ? fallback : d.getTime();
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** 重新扫描报告目录并重建界面。 */
    final void refresh() {
        ReportStore.refreshReportDirs();
        // Moving and conversion run before loadReports, so any files they write are picked up by
        // the same scan. The count is of converted JSON reports only, and rebuild shows it only
        // when it is positive.
        ReportStore.copyPrivateReportsToShared();
        convertedCount = ReportStore.migrateLegacyReports();
        // Kept as a field, but rebuild, the permission bar and requestStoragePermission query
        // ReportStore again instead of reading it.
        permissionState = ReportStore.getStorageState();
        loadReports();
        rebuild();
    }

    /** 重建对话框的全部内容。 */
    private void rebuild() {
        // Everything is dropped and rebuilt, so each refresh also reruns the three disk scans in
        // buildCleanupBar.
        content.removeAllViews();
        LinearLayout head = UiFactory.createRow(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = UiFactory.createText(context, "历史报告", 19, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The count is taken after duplicate labels were removed, so it matches the cards shown.
        head.addView(UiFactory.createText(context, reports.size() + " 份", 11, UiFactory.TEXT_SECONDARY));
        content.addView(head);

        // The note uses the secondary colour only when the storage state is 0, and the warning
        // colour otherwise.
        content.addView(UiFactory.createNoteCard(context,
                ReportStore.getHistoryTitle(), ReportStore.getStorageState() == 0
                        ? UiFactory.TEXT_SECONDARY : UiFactory.WARN));

        if (convertedCount > 0) {
            content.addView(UiFactory.createNoteCard(context,
                    "已把 " + convertedCount + " 份旧格式（JSON）报告转成 HTML —— 原文件保留没动。",
                    UiFactory.TEXT_SECONDARY));
        }

        View permBar = buildPermissionBar();
        if (permBar != null) content.addView(permBar);

        content.addView(buildCleanupBar());

        if (reports.isEmpty()) {
            content.addView(UiFactory.createNoteCard(context,
                    "还没有跑过诊断。跑完一轮之后，报告会自动存下来，在这里能看到。",
                    UiFactory.TEXT_SECONDARY));
        } else {
            // Only the list scrolls, inside a fixed dp(340) box, so the header, bars and close
            // button stay in view however many reports there are.
            ScrollView reportScroll = new ScrollView(context);
            LinearLayout children = UiFactory.createVerticalLayout(context);
            reportScroll.addView(children, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UiFactory.dp(340));
            sp.setMargins(0, UiFactory.dp(8), 0, 0);
            content.addView(reportScroll, sp);
            // Cards are added in reports order, which is the order sorted by loadReports.
            for (ReportFile item : reports) children.addView(buildReportItem(item));
        }

        LinearLayout bottom = UiFactory.createRow(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, UiFactory.dp(16), 0, 0);
        bottom.setLayoutParams(lp);
        TextView close = UiFactory.createButton(context, "关闭", 1);
        close.setOnClickListener(new DismissClickListener9(this));
        bottom.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(bottom);
    }

    /** 扫描各报告目录里能识别出时间戳的文件，同一时间戳只留一份，再排序。 */
    private void loadReports() {
        // The duplicate check scans the entries already added, so the first file seen for a label
        // wins. Directories are taken in listReportDirs order and files in listFiles order, which
        // has no guaranteed order. The check costs O(n²) over n files.
        reports.clear();
        for (File dir : (List<File>) ReportStore.listReportDirs()) {
            File[] files = dir.listFiles();
            // listFiles returns null for a missing or unreadable directory, which is then skipped.
            if (files == null) continue;
            for (File f : files) {
                if (f == null || !f.isFile()) continue;
                String name = f.getName();
                String stamp = ReportStore.extractReportStamp(name);
                // A file counts as a report only when extractReportStamp returns a stamp for its
                // name. Everything else in the directory is ignored.
                if (stamp == null) continue;
                ReportFile item = new ReportFile();
                item.file = f;
                item.label = stamp;
                // The time parsed from the stamp is used first. lastModified is used only when the
                // stamp cannot be parsed.
                item.startTime = parseTime(stamp, f.lastModified());
                item.endTime = f.length();   // 文件大小
                // 去重：同一时间戳只留一份。
                boolean dup = false;
                for (ReportFile exists : reports) {
                    if (exists.label.equals(item.label)) { dup = true; break; }
                }
                if (!dup) reports.add(item);
            }
        }
        // Sorting runs once, after all directories have been merged.
        Collections.sort(reports, new DescendingComparator3(this));
    }

    /** 弹出历史报告对话框。 */
    public static void showReports(Context context) {
        // Each call builds a new dialog; no instance is reused.
        new ReportHistoryDialog(context).showWindow();
    }

    private static String formatSize(long bytes) {
        // Uses binary units, and KB is truncated. For example: 1023 → "1023 B", 1536 → "1 KB",
        // 1572864 → "1.5 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    /** 占用统计和「清理临时件」按钮。 */
    private View buildCleanupBar() {
        // All three scans run on every rebuild. Their byte counts are summed into totalBytes, and
        // their file counts are shown separately in the text.
        TrackGroupSummary reportCount = DiagnosticCleaner.scanDiagnosticReports();
        TrackGroupSummary sampleCount = DiagnosticCleaner.scanSamples();
        TrackGroupSummary diagCount = DiagnosticCleaner.scanAiDiagnostics();
        long totalBytes = reportCount.durationMs + sampleCount.durationMs + diagCount.durationMs;

        LinearLayout bar = UiFactory.createRow(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, UiFactory.dp(8), 0, 0);
        bar.setLayoutParams(lp);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        String summary = "占用 " + DiagnosticCleaner.formatBytes(totalBytes)
                + "（报告 " + reportCount.count + " · 采样 " + sampleCount.count
                + " · 诊断 " + diagCount.count + "）";
        bar.addView(UiFactory.createText(context, summary, 11, UiFactory.TEXT_SECONDARY),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView clean = UiFactory.createButton(context, "清理临时件", 1);
        clean.setOnClickListener(new CleanupClickListener(this));
        bar.addView(clean, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private void watchFocus() {
        // The one-element array gives the listener a mutable flag. It starts true because the
        // dialog has just been shown.
        final boolean[] visible = {true};
        content.getViewTreeObserver().addOnWindowFocusChangeListener(
                new WindowFocusListener(this, visible));
    }
}
