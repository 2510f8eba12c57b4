/*
 * Shows a modal dialog for managing the app's stored data files, grouped into the clean targets
 * that DiagnosticCleaner returns. render() throws away and rebuilds the whole dialog body on every
 * state change. It draws, in order, a totals header, the category list, duplicate copies,
 * age-based cleanup, a per-file tick list and the close and temp-clean buttons. The state behind
 * each render is shared with the listener classes that receive this panel: category,
 * olderThanDays, the selected paths and the files list. Every delete path ends in confirmDelete,
 * which opens a second dialog, and the actual removal runs on a worker thread through
 * deleteInBackground.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The constructor is private, so show() is the only way to build a panel, and each panel starts
 * with default state.
 */
public final class DrawerPanel {
    final Context context;
    final Dialog dialog;
    private final LinearLayout content;
    /**
     * Key compared against FileCollector.category and passed to findTarget. When no
     * collector matches it, the sections fall back to an empty file list, the "全部" label and no
     * duplicates button.
     */
    String category = "report";
    // absolute paths of the files ticked by the user
    final List selected = new ArrayList();
    // files listed for the current category
    private List files = new ArrayList();
    /**
     * Age threshold in days and always one of the chip values. It starts at 30, so the "30 天前"
     * chip is the highlighted one on the first render.
     */
    int olderThanDays = 30;

    /**
     * Builds the dialog shell once: a ScrollView holding content. Later render() calls only clear
     * and refill content, so the dialog and scroll view stay the same objects for the panel's
     * lifetime.
     */
    private DrawerPanel(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
        // Feature 1 is Window.FEATURE_NO_TITLE, and it has to be requested before setContentView
        // or the request fails.
        this.dialog.requestWindowFeature(1);
        this.content = UiFactory.createVerticalLayout(context);
        this.content.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16.0F));
        int padding = UiFactory.dp(18.0F);
        this.content.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(context);
        // MATCH_PARENT width and WRAP_CONTENT height let content grow past the window, which the
        // ScrollView then scrolls.
        scrollView.addView(this.content, new ViewGroup.LayoutParams(-1, -2));
        this.dialog.setContentView(scrollView);
    }

    /**
     * Renders before show() so the dialog opens with content in place. The window size and
     * transparent background are applied after show(), and only when getWindow() returns a window.
     */
    private void showDialog() {
        render();
        this.dialog.show();
        Window window = this.dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded card drawn by solidRound
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Width is 94% of the screen, then capped at dp(420). On a 1080 px wide screen, 0.94 *
            // 1080 = 1015.2, which truncates to 1015 before the cap is applied.
            int width = (int) (0.94F * this.context.getResources().getDisplayMetrics().widthPixels);
            int height = (int) (0.82F * this.context.getResources().getDisplayMetrics().heightPixels);
            window.setLayout(Math.min(width, UiFactory.dp(420.0F)), height);
        }
    }

    /**
     * Builds one tappable row for a file, in one of three looks. The file still being written gets
     * the ▸ marker in the warn colour, a size-only subtitle and no click listener. A ticked file
     * gets the ● marker and the accent background. Any other file gets the ○ marker. The
     * being-written check is tested before the ticked check, so it wins the marker even if its
     * path is still in selected.
     */
    private View buildFileRow(File file) {
        // Ticks are matched by absolute path string, so the same file listed under a differently
        // spelled path would not show as ticked.
        boolean checked = this.selected.contains(file.getAbsolutePath());
        boolean now = DiagnosticCleaner.isCurrentFile(file);
        LinearLayout row = UiFactory.createRow(this.context);
        row.setGravity(16);
        int padding = UiFactory.dp(10.0F);
        row.setPadding(padding, padding, padding, padding);
        // The background follows only the ticked state, so a ticked file that is also being
        // written still gets the accent background.
        row.setBackground(UiFactory.solidRound(checked ? UiFactory.ACCENT_BACKGROUND : UiFactory.PANEL_COLOR, 12.0F));
        String marker = now ? "▸" : (checked ? "●" : "○");
        int markerColor = now ? UiFactory.WARN : (checked ? UiFactory.ACCENT : UiFactory.TEXT_SECONDARY);
        row.addView(UiFactory.createText(this.context, marker, 13.0F, markerColor));
        LinearLayout texts = UiFactory.createVerticalLayout(this.context);
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        textsParams.setMargins(UiFactory.dp(9.0F), 0, 0, 0);
        texts.setLayoutParams(textsParams);
        texts.addView(UiFactory.createText(this.context, shortName(file), 11.5F, now ? UiFactory.WARN : UiFactory.TEXT_PRIMARY));
        // The time shown comes from DiagnosticCleaner.getFileTimestamp, which is not necessarily
        // the file's modification time. describeTimestampSource says where that time came from.
        // The pieces are joined with full-width spaces.
        String details = formatTime(DiagnosticCleaner.getFileTimestamp(file)) + "　" + formatSize(file.length()) + "　" + "· " + DiagnosticCleaner.describeTimestampSource(file);
        String subtitle = now ? ("正在写盘，不能删　· " + formatSize(file.length())) : details;
        texts.addView(UiFactory.createText(this.context, subtitle, 10.0F, UiFactory.TEXT_SECONDARY));
        texts.addView(UiFactory.createText(this.context, parentDir(file), 9.5F, UiFactory.TEXT_SECONDARY));
        row.addView(texts);
        // the file still being written cannot be ticked
        if (!now) {
            row.setOnClickListener(new FileClickListener(this, file));
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(0, 0, 0, UiFactory.dp(5.0F));
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Rebuilds the whole body in a fixed top-to-bottom order. Every call queries DiagnosticCleaner
     * again, calls summarize() on each target once for its row and once more for the header, and
     * re-lists the current category's files, so the cost grows with the number of files. Callers
     * such as toggleSelection, selectAll and cleanTempFiles rely on this to show their changes.
     */
    void render() {
        this.content.removeAllViews();
        LinearLayout header = UiFactory.createRow(this.context);
        header.setGravity(16);
        TextView title = UiFactory.createText(this.context, "数据管理", 19.0F, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
        header.addView(UiFactory.createText(this.context, summary(), 11.0F, UiFactory.TEXT_SECONDARY));
        this.content.addView(header);
        String historyTitle = ReportStore.getHistoryTitle();
        // The history note switches to the warn colour whenever ReportStore.getStorageState()
        // returns anything other than 0.
        this.content.addView(UiFactory.createNoteCard(this.context, historyTitle, ReportStore.getStorageState() == 0 ? UiFactory.TEXT_SECONDARY : UiFactory.WARN));
        List targets = DiagnosticCleaner.getTargets();
        LinearLayout targetList = UiFactory.createVerticalLayout(this.context);
        // One tappable row per clean target, in the order getCleanTargets returns them.
        for (int i = 0; i < targets.size(); i++)
            targetList.addView(buildCategoryRow((FileCollector) targets.get(i)));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -2);
        listParams.setMargins(0, UiFactory.dp(10.0F), 0, 0);
        this.content.addView(targetList, listParams);
        this.content.addView(UiFactory.createDivider(this.context, UiFactory.BORDER_COLOR));
        // The three sections look up the current category's collector on their own.
        // addSelectionSection also refreshes this.files, which nothing earlier in render reads.
        addDuplicateSection();
        addAgeSection();
        addSelectionSection();
        LinearLayout buttons = UiFactory.createRow(this.context);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.setMargins(0, UiFactory.dp(14.0F), 0, 0);
        buttons.setLayoutParams(buttonsParams);
        TextView closeButton = UiFactory.createButton(this.context, "关闭", 1);
        closeButton.setOnClickListener(new DismissDialogClickListener2(this));
        buttons.addView(closeButton, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView cleanButton = UiFactory.createButton(this.context, "清理临时件", 2);
        cleanButton.setOnClickListener(new PanelClickListener2(this));
        LinearLayout.LayoutParams cleanParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        cleanParams.setMargins(UiFactory.dp(8.0F), 0, 0, 0);
        buttons.addView(cleanButton, cleanParams);
        this.content.addView(buttons);
    }

    /**
     * Adds a warning note and a clean button when the current category has duplicate copies, and
     * adds nothing at all when findDuplicates reports none. The collector passed in may be null
     * when no target matches category.
     */
    private void addDuplicateSection() {
        FileCollector collector = DiagnosticCleaner.findTarget(this.category);
        TrackSummary duplicates = DiagnosticCleaner.findDuplicates(collector);
        if (duplicates.isEmpty())
            return;
        // The size in the note is the summary's durationMs run through formatBytes. The file list
        // comes from describeFiles, which shows at most 6 entries.
        String text = "发现 " + duplicates.itemCount() + " 份"
                + "重复副本（" + DiagnosticCleaner.formatBytes(duplicates.durationMs) + "）"
                + "：同一份数据在另一个目录里还有一份，上面报的份数已经把它们去掉了。\n"
                + describeFiles(duplicates);
        View note = UiFactory.createNoteCard(this.context, text, UiFactory.WARN);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.setMargins(0, UiFactory.dp(10.0F), 0, 0);
        note.setLayoutParams(noteParams);
        this.content.addView(note);
        addCleanDuplicatesButton(duplicates);
    }

    /**
     * Lists the current category's files with select-all, select-none and delete-selected buttons.
     * When the list is empty it adds only a note and returns, so those buttons exist only when
     * there is at least one file. The rows sit inside a FileListScrollView of fixed height
     * dp(240), nested inside the dialog's outer ScrollView.
     */
    private void addSelectionSection() {
        LinearLayout section = UiFactory.createVerticalLayout(this.context);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.setMargins(0, UiFactory.dp(16.0F), 0, 0);
        section.setLayoutParams(sectionParams);
        LinearLayout header = UiFactory.createRow(this.context);
        header.setGravity(16);
        TextView title = UiFactory.createText(this.context, "逐份勾选", 13.0F, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // The count is selected.size(), which counts every stored path, whether or not that path
        // is in the list below.
        header.addView(UiFactory.createText(this.context, "已选 " + this.selected.size(), 11.0F,
                this.selected.isEmpty() ? UiFactory.TEXT_SECONDARY : UiFactory.ACCENT));
        section.addView(header);
        section.addView(UiFactory.createText(this.context,
                "点一行切换勾选。「全选」只作用于当前这一类、且不包含正在写盘的那一份。",
                10.5F, UiFactory.TEXT_SECONDARY));
        FileCollector collector = DiagnosticCleaner.findTarget(this.category);
        List fileList;
        if (collector == null)
            fileList = new ArrayList();
        else
            fileList = collector.collectFiles();
        // this.files is replaced on every render. selectAll and getSelectedFiles work only on this
        // list, so they act on the category and files as they stood at the last render.
        this.files = fileList;
        if (this.files.isEmpty()) {
            section.addView(UiFactory.createNoteCard(this.context, "这一类里还没有文件", UiFactory.TEXT_SECONDARY));
            this.content.addView(section);
            return;
        }
        LinearLayout buttons = UiFactory.createRow(this.context);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.setMargins(0, UiFactory.dp(8.0F), 0, 0);
        buttons.setLayoutParams(buttonsParams);
        TextView selectAllButton = UiFactory.createButton(this.context, "全选", 1);
        selectAllButton.setOnClickListener(new PanelClickListener3(this));
        buttons.addView(selectAllButton, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView selectNoneButton = UiFactory.createButton(this.context, "全不选", 1);
        selectNoneButton.setOnClickListener(new CollapseClickListener(this));
        LinearLayout.LayoutParams selectNoneParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        selectNoneParams.setMargins(UiFactory.dp(8.0F), 0, 0, 0);
        buttons.addView(selectNoneButton, selectNoneParams);
        TextView deleteButton = UiFactory.createButton(this.context, "删除所选", 2);
        deleteButton.setTextColor(UiFactory.BAD);
        deleteButton.setOnClickListener(new ActionClickListener9(this));
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        deleteParams.setMargins(UiFactory.dp(8.0F), 0, 0, 0);
        buttons.addView(deleteButton, deleteParams);
        section.addView(buttons);
        ScrollView fileScroll = new FileListScrollView(this, this.context);
        LinearLayout fileRows = UiFactory.createVerticalLayout(this.context);
        fileScroll.addView(fileRows, new ViewGroup.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, UiFactory.dp(240.0F));
        scrollParams.setMargins(0, UiFactory.dp(8.0F), 0, 0);
        section.addView(fileScroll, scrollParams);
        for (int i = 0; i < this.files.size(); i++)
            fileRows.addView(buildFileRow((File) this.files.get(i)));
        this.content.addView(section);
    }

    /**
     * Offers threshold chips, then asks collectOlderThan for the current category's files older than
     * the start of the chosen day. It either explains why nothing qualifies or lists what would
     * go, adding a delete button. In the messages, the summary's version field is shown as the
     * number of files left out because they are being written. pointCount is shown as the number
     * whose file time disagrees with the time in the name.
     */
    private void addAgeSection() {
        LinearLayout section = UiFactory.createVerticalLayout(this.context);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.setMargins(0, UiFactory.dp(12.0F), 0, 0);
        section.setLayoutParams(sectionParams);
        TextView title = UiFactory.createText(this.context, "按时间清理", 13.0F, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        section.addView(title);
        section.addView(UiFactory.createText(this.context,
                "对象是上面选中的那一类（" + categoryLabel(this.category) + "）。按「文件名里的时间」判定，早于所选时刻的才会被列入。",
                10.5F, UiFactory.TEXT_SECONDARY));
        HorizontalScrollView chipScroll = UiFactory.createHScroll(this.context);
        LinearLayout chips = UiFactory.createRow(this.context);
        chipScroll.addView(chips, new ViewGroup.LayoutParams(-2, -2));
        LinearLayout.LayoutParams chipScrollParams = new LinearLayout.LayoutParams(-1, -2);
        chipScrollParams.setMargins(0, UiFactory.dp(8.0F), 0, 0);
        section.addView(chipScroll, chipScrollParams);
        // 0 means "before today"
        int[] dayOptions = new int[]{7, 30, 90, 180, 0};
        String[] dayLabels = new String[]{"7 天前", "30 天前", "90 天前", "半年以前", "今天之前"};
        for (int j = 0; j < dayOptions.length; j++) {
            int days = dayOptions[j];
            // A chip is drawn as selected when its value equals olderThanDays. SelectIndexListener
            // receives that raw day value, so 0 is passed for "today".
            TextView chip = UiFactory.createLabel(this.context, dayLabels[j], days == this.olderThanDays);
            chip.setOnClickListener(new SelectIndexListener(this, days));
            chips.addView(chip, UiFactory.createMarginParams());
        }
        FileCollector collector = DiagnosticCleaner.findTarget(this.category);
        TrackSummary oldFiles = DiagnosticCleaner.collectOlderThan(collector,
                DiagnosticCleaner.daysAgoStartMillis(this.olderThanDays));
        String text;
        // The empty-result messages are checked in a fixed order. Files left out because they are
        // being written come first, then a category with no data at all, then a message naming the
        // threshold. For example, a 7-day threshold where the only old file is still being written
        // shows the first message.
        if (oldFiles.isEmpty()) {
            if (oldFiles.version > 0)
                text = "没有更早的了（有 " + oldFiles.version + " 份正在写盘，不列入）";
            else if ((collector != null) && (collector.summarize().count == 0))
                text = "这一类里还没有数据";
            else
                text = "没有早于「" + ageLabel(this.olderThanDays) + "」的数据";
            section.addView(UiFactory.createNoteCard(this.context, text, UiFactory.TEXT_SECONDARY));
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("将删除 ").append(oldFiles.summary()).append("：\n");
            // Lists at most 8 files, each with its time and short name. If itemCount is 11, eight
            // lines are printed, followed by "…另有 3 份".
            List<File> firstList = DiagnosticCleaner.takeFirst(oldFiles, 8);
            for (int j = 0; j < firstList.size(); j++) {
                builder.append("· ").append(formatTime(DiagnosticCleaner.getFileTimestamp(firstList.get(j))))
                        .append("　").append(shortName(firstList.get(j))).append("\n");
            }
            if (oldFiles.itemCount() > firstList.size()) {
                builder.append("…另有 ").append(oldFiles.itemCount() - firstList.size()).append(" 份");
            }
            if (oldFiles.version > 0) {
                builder.append("\n（另有 ").append(oldFiles.version).append(" 份正在写盘，不会被删）");
            }
            if (oldFiles.pointCount > 0) {
                builder.append("\n（其中 ").append(oldFiles.pointCount).append(" 份的文件时间与文件名不符 —— 可能被复制过，按文件名算）");
            }
            section.addView(UiFactory.createNoteCard(this.context, builder.toString(), UiFactory.TEXT_SECONDARY));
            TextView deleteButton = UiFactory.createButton(this.context,
                    "删除这 " + oldFiles.itemCount() + " 份 · " + DiagnosticCleaner.formatBytes(oldFiles.durationMs), 2);
            deleteButton.setTextColor(UiFactory.BAD);
            // The listener gets the summary computed during this render. A delete therefore covers
            // exactly the files listed here, and files that became old after this render wait
            // until the next one.
            deleteButton.setOnClickListener(new ItemClickListener2(this, oldFiles));
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-1, -2);
            deleteParams.setMargins(0, UiFactory.dp(9.0F), 0, 0);
            section.addView(deleteButton, deleteParams);
        }
        this.content.addView(section);
    }

    /**
     * Returns an empty string for a null file. Names longer than 34 characters keep their first 16
     * and last 14 characters around an ellipsis, for 31 characters in total. A 40-character name
     * keeps indices 0–15 and 26–39.
     */
    private static String shortName(File file) {
        String name = file == null ? "" : file.getName();
        if (name.length() > 34)
            name = name.substring(0, 16) + "…" + name.substring(name.length() - 14);
        return name;
    }

    /**
     * Entry point. Each call creates a new panel with category "report", a 30-day threshold and
     * nothing selected.
     */
    public static void show(Context context) {
        new DrawerPanel(context).showDialog();
    }

    /**
     * Below 1024 bytes the size is shown in whole bytes. Below 1048576 (1024 * 1024) it is shown
     * as truncated whole KB, so 1536 bytes becomes "1 KB". Anything larger gets one decimal of MB,
     * so 5242880 bytes becomes "5.0 MB". Locale.US keeps the decimal separator a dot.
     */
    private static String formatSize(long bytes) {
        String str;
        if (bytes < 1024L)
            str = bytes + " B";
        else if (bytes < 1048576L)
            str = (bytes / 1024L) + " KB";
        else
            str = String.format(Locale.US, "%.1f MB", Double.valueOf((double) bytes / 1024.0D / 1024.0D));
        return str;
    }

    /**
     * List.remove returns false when the path is absent, so one call removes a present path or
     * adds a missing one. A path is never added twice this way. The render afterwards redraws the
     * tick marks and the count.
     */
    void toggleSelection(File file) {
        String path = file.getAbsolutePath();
        if (!this.selected.remove(path))
            this.selected.add(path);
        render();
    }

    /**
     * Totals the count and bytes over every clean target, not just the current category. The
     * header shows "暂无数据" whenever the total count is 0, regardless of the byte total.
     */
    private String summary() {
        List targets = DiagnosticCleaner.getTargets();
        int i = 0;
        long l = 0L;
        for (int j = 0; j < targets.size(); j++) {
            FileCollector collector = (FileCollector) targets.get(j);
            TrackGroupSummary groupSummary = collector.summarize();
            l += groupSummary.durationMs;
            i += groupSummary.count;
        }
        return i == 0 ? "暂无数据" : "合计 " + i + " 份 · " + DiagnosticCleaner.formatBytes(l);
    }

    /**
     * Creates a new SimpleDateFormat on every call. It formats to the minute in the device's
     * default time zone, with Locale.US digits.
     */
    private static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * Cuts the display path at its last '/'. "/a/b/c.txt" becomes "/a/b". A path with no slash, or
     * whose only slash is at index 0 such as "/c.txt", is returned unchanged.
     */
    private String parentDir(File file) {
        String str = FileStore.getDisplayPath(file);
        int i = str.lastIndexOf('/');
        if (i > 0)
            str = str.substring(0, i);
        return str;
    }

    /**
     * Returns CellStatsManager's appContext only when a manager instance exists and that context
     * is an Activity. It returns null in every other case.
     */
    static Activity currentActivity() {
        CellStatsManager manager = CellStatsManager.getInstance();
        Activity activity;
        if ((manager != null) && ((manager.appContext instanceof Activity)))
            activity = (Activity) manager.appContext;
        else
            activity = null;
        return activity;
    }

    /**
     * Opens the final confirmation dialog, and does nothing for a null or empty summary. The
     * title's label comes from the collector for the current category, whatever produced the
     * summary. The dialog lists the first 5 names with a remainder count, and adds the collector's
     * source text as an extra note when it is non-null. Only the delete button's
     * SummaryDialogClickListener receives the summary. Cancel receives just the dialog.
     */
    void confirmDelete(final TrackSummary summary) {
        if ((summary == null) || (summary.isEmpty()))
            return;
        FileCollector collector = DiagnosticCleaner.findTarget(this.category);
        final Dialog confirmDialog = new Dialog(this.context);
        confirmDialog.requestWindowFeature(1);
        LinearLayout layout = UiFactory.createVerticalLayout(this.context);
        layout.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16.0F));
        int padding = UiFactory.dp(18.0F);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = UiFactory.createText(this.context,
                "删除 " + summary.itemCount() + " 份"
                        + (collector == null ? "数据" : collector.label) + "？",
                17.0F, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        layout.addView(title);
        // durationMs is passed through formatBytes as the size of the summary's files.
        // deleteSelected fills it with summed file lengths.
        String size = DiagnosticCleaner.formatBytes(summary.durationMs);
        layout.addView(UiFactory.createNoteCard(this.context,
                "共 " + size + "。删掉之后没有回收站，恢复不了。",
                UiFactory.WARN));
        List firstList = DiagnosticCleaner.takeFirst(summary, 5);
        StringBuilder builder = new StringBuilder();
        for (int j = 0; j < firstList.size(); j++)
            builder.append("· ").append(shortName((File) firstList.get(j))).append("\n");
        if (summary.itemCount() > firstList.size())
            builder.append("…另有 ").append(summary.itemCount() - firstList.size()).append(" 份");
        layout.addView(UiFactory.createNoteCard(this.context, builder.toString(), UiFactory.TEXT_SECONDARY));
        if ((collector != null) && (collector.source != null))
            layout.addView(UiFactory.createNoteCard(this.context, collector.source, UiFactory.BAD));
        LinearLayout buttons = UiFactory.createRow(this.context);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.setMargins(0, UiFactory.dp(14.0F), 0, 0);
        buttons.setLayoutParams(buttonsParams);
        TextView cancelButton = UiFactory.createButton(this.context, "取消", 1);
        cancelButton.setOnClickListener(new DialogDismissClickListener(confirmDialog));
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView deleteButton = UiFactory.createButton(this.context, "删除", 2);
        deleteButton.setTextColor(UiFactory.BAD);
        deleteButton.setOnClickListener(new SummaryDialogClickListener(this, confirmDialog, summary));
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        deleteParams.setMargins(UiFactory.dp(8.0F), 0, 0, 0);
        buttons.addView(deleteButton, deleteParams);
        layout.addView(buttons);
        confirmDialog.setContentView(layout);
        confirmDialog.show();
        Window window = confirmDialog.getWindow();
        // Width is 88% of the screen, capped at dp(380). Height is WRAP_CONTENT (-2), so the
        // dialog fits its content.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            int width = (int) (0.88F * this.context.getResources().getDisplayMetrics().widthPixels);
            window.setLayout(Math.min(width, UiFactory.dp(380.0F)), -2);
        }
    }

    /**
     * Turns the ticked files into a TrackSummary and hands it to confirmDelete, or shows a hint
     * toast when nothing valid is ticked. Its version field is left at its default. For two files
     * of 1000 and 2500 bytes, durationMs ends at 3500.
     */
    void deleteSelected() {
        List selectedFiles = getSelectedFiles();
        if (selectedFiles.isEmpty()) {
            Toast.makeText(this.context, "先勾几份要删的（点一行就能勾中）", Toast.LENGTH_LONG).show();
            return;
        }
        TrackSummary summary = new TrackSummary();
        summary.items.addAll(selectedFiles);
        for (int i = 0; i < selectedFiles.size(); i++)
            summary.durationMs += ((File) selectedFiles.get(i)).length();
        confirmDelete(summary);
    }

    /**
     * A row is active when its collector's category equals this.category. The description line
     * shows the collector's version field. Tapping the row hands the collector to
     * FilterClickListener.
     */
    private View buildCategoryRow(FileCollector collector) {
        TrackGroupSummary groupSummary = collector.summarize();
        boolean active = collector.category.equals(this.category);
        LinearLayout row = UiFactory.createRow(this.context);
        row.setGravity(16);
        int padding = UiFactory.dp(11.0F);
        row.setPadding(padding, padding, padding, padding);
        row.setBackground(active ? UiFactory.solidRound(UiFactory.ACCENT_BACKGROUND, 12.0F)
                : UiFactory.solidRound(UiFactory.PANEL_COLOR, 12.0F));
        LinearLayout texts = UiFactory.createVerticalLayout(this.context);
        TextView title = UiFactory.createText(this.context, collector.label, 13.0F, active ? UiFactory.ACCENT : UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        texts.addView(title);
        TextView description = UiFactory.createText(this.context, collector.version, 10.5F, UiFactory.TEXT_SECONDARY);
        description.setLineSpacing(UiFactory.dp(1.0F), 1.0F);
        texts.addView(description);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, -2);
        countParams.setMargins(UiFactory.dp(8.0F), 0, 0, 0);
        TextView countText = UiFactory.createText(this.context, groupSummary.summary(), 11.0F,
                groupSummary.count == 0 ? UiFactory.TEXT_SECONDARY : UiFactory.TEXT_PRIMARY);
        row.addView(countText, countParams);
        row.setOnClickListener(new FilterClickListener(this, collector));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(0, 0, 0, UiFactory.dp(6.0F));
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Always clears first. selectAll(false) therefore drops every stored path, including paths
     * outside the current list. selectAll(true) replaces the selection with every file in
     * this.files except the one being written.
     */
    void selectAll(boolean select) {
        this.selected.clear();
        if (select)
            for (int i = 0; i < this.files.size(); i++) {
                File file = (File) this.files.get(i);
                if (DiagnosticCleaner.isCurrentFile(file))
                    continue;
                this.selected.add(file.getAbsolutePath());
            }
        render();
    }

    /**
     * Keeps only files in the current list whose paths are ticked, and checks isCurrentFile again
     * at call time. A file that started being written after it was ticked is left out. The result
     * keeps this.files order.
     */
    private List getSelectedFiles() {
        ArrayList result = new ArrayList();
        for (int i = 0; i < this.files.size(); i++) {
            File file = (File) this.files.get(i);
            if ((this.selected.contains(file.getAbsolutePath())) && (!DiagnosticCleaner.isCurrentFile(file)))
                result.add(file);
        }
        return result;
    }

    /**
     * deleteOldApks returns a pair, shown to the user as a count of removed installers followed by
     * the bytes freed. cleanLegacySdkDirs returns a count of removed directories. Only a toast is
     * shown when both counts are zero. Otherwise the totals are reported and the panel re-renders.
     */
    void cleanTempFiles() {
        String str = apkName();
        long[] removed = DiagnosticCleaner.deleteOldApks(str);
        int i = DiagnosticCleaner.cleanLegacySdkDirs();
        if ((removed[0] == 0L) && (i == 0)) {
            Toast.makeText(this.context, "没有可清理的临时件（报告与采样不会被动）", Toast.LENGTH_LONG).show();
            return;
        }
        String str1 = "清掉安装包 " + removed[0] + " 个 · "
                + "残留目录 " + i + " 处 · "
                + "释放 " + DiagnosticCleaner.formatBytes(removed[1]) + "（数据一份没动）";
        Toast.makeText(this.context, str1, Toast.LENGTH_LONG).show();
        render();
    }

    /**
     * Builds the installer file name from the installed versionName. It returns null when the
     * package lookup throws anything.
     */
    private String apkName() {
        String str;
        try {
            str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
            return null;
        }
        return "网优大师-v" + str + ".apk";
    }

    /**
     * Copies items into a new list before starting the thread, so later changes to the summary's
     * own list do not reach the task. The summary's version value is passed along as
     * earlierInstances. The toast is shown on the calling thread before the worker starts.
     */
    void deleteInBackground(TrackSummary summary) {
        final List<File> fileList = new ArrayList<>(summary.items);
        final int earlierInstances = summary.version;
        Toast.makeText(this.context, "正在删除 " + fileList.size() + " 份…", Toast.LENGTH_SHORT).show();
        new Thread(new DeleteFilesTask(this, fileList, earlierInstances)).start();
    }

    /**
     * Shows at most 6 entries, each with its timestamp and parent directory rather than its file
     * name, then a count of any remaining entries.
     */
    private String describeFiles(TrackSummary summary) {
        StringBuilder builder = new StringBuilder();
        List<File> firstList = DiagnosticCleaner.takeFirst(summary, 6);
        for (int j = 0; j < firstList.size(); j++) {
            File file = firstList.get(j);
            builder.append("· ").append(formatTime(DiagnosticCleaner.getFileTimestamp(file))).append("　").append(parentDir(file)).append("\n");
        }
        if (summary.itemCount() > firstList.size()) {
            builder.append("…另有 ").append(summary.itemCount() - firstList.size()).append(" 份");
        }
        return builder.toString();
    }

    /**
     * Returns "全部" when the type matches no clean target, and otherwise the collector's label.
     */
    private String categoryLabel(String type) {
        String str;
        FileCollector collector = DiagnosticCleaner.findTarget(type);
        if (collector == null)
            str = "全部";
        else
            str = collector.label;
        return str;
    }

    /**
     * Appended straight to content, just below the duplicate note. ItemClickListener receives the
     * duplicate summary computed in this render.
     */
    private void addCleanDuplicatesButton(TrackSummary summary) {
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.setMargins(0, UiFactory.dp(8.0F), 0, 0);
        TextView button = UiFactory.createButton(this.context,
                "清理这 " + summary.itemCount() + " 份副本 · " + DiagnosticCleaner.formatBytes(summary.durationMs), 2);
        button.setTextColor(UiFactory.BAD);
        button.setOnClickListener(new ItemClickListener(this, summary));
        this.content.addView(button, buttonParams);
    }

    /**
     * 0 and 180 return the same wording as their chips. Any other value is shown as "N 天前", so 90
     * becomes "90 天前".
     */
    private static String ageLabel(int i) {
        String str;
        if (i == 0)
            str = "今天之前";
        else {
            if (i == 180)
                str = "半年以前";
            else
                str = i + " 天前";
        }
        return str;
    }
}
