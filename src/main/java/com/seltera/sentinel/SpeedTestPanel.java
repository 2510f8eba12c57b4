/*
 * Builds the speed-test page and keeps it in step with the single test returned by
 * SpeedTest.current(). The constructor lays out the result line, round start/stop button, status
 * line, three result cards, four preference-backed inputs and a collapsible output log, then calls
 * refresh once. toggleTest either cancels a running test or releases a finished one and starts a
 * new test from the saved preferences. refresh reads the test's fields and rewrites only what
 * changed, tracked by wasRunning, lastSummary, outputVisible and lastRecordTime. outputExpanded
 * and autoScroll are package-visible so the click and layout listeners can change them.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * 工具 → 速率测试：依次测时延 → 下载速率 → 上传速率。
 *
 * <p>布局：结果条（本次跑在哪个网上） → 圆按钮 开始/停止 → 阶段行 → 三格结果（时延/下载/上传）
 * → 两份地址框 → 两道门 → 输出折叠条 → 测速输出。
 */
public class SpeedTestPanel extends ParamEditorPage {

    /** 默认下载地址：腾讯 ubuntu 镜像上的一个大文件。 */
    private static final String DEFAULT_DOWN_URL = "https://mirrors.cloud.tencent.com/ubuntu/ls-lR.gz";
    /** 默认上传地址，接受 POST。 */
    private static final String DEFAULT_UP_URL = "https://speed.cloudflare.com/__up";
    /** 单阶段默认门限：时长（秒） / 流量（MB）。 */
    private static final int DEFAULT_SEC_LIMIT = 10;
    private static final int DEFAULT_MB_LIMIT = 30;
    /** 输出框最多显示的行数（只显示尾部）。 */
    private static final int MAX_VISIBLE_LINES = 200;

    /** 开始/停止 圆按钮及其文字。 */
    private final LinearLayout startButton;
    /**
     * Its text and color are switched together with the button outline in refresh, and only when
     * the running state flips.
     */
    private final TextView startLabel;
    /** 本次测速走的网络。 */
    private final TextView resultLine;
    /** 运行状态提示。 */
    private final TextView statusLine;
    /** 三格结果：时延、下载、上传。 */
    private final MetricView latencyView, downloadView, uploadView;
    /** 输出折叠条：「▾ 收起 / ▸ 展开」+ 运行摘要。 */
    private final TextView summaryView;
    /** 测速输出（尾部行，等宽）。 */
    final TextView outputView;
    /**
     * Hidden with GONE when the log is collapsed, so the fixed-height scroll box takes no space.
     */
    private final LinearLayout outputContainer;
    final ScrollView outputScroll;
    /** false=收起。 */
    boolean outputExpanded = true;
    /**
     * Visibility last applied to outputContainer; starts true to match the expanded default, so
     * refresh only touches it on a change.
     */
    private boolean outputVisible = true;
    /**
     * Starts false, matching the initial start label, so the first refresh redraws the button only
     * if a test is already running.
     */
    private boolean wasRunning;
    /**
     * Starts at -1 so the first refresh always renders the log: with no test the version compared
     * is 0.
     */
    private long lastRecordTime = -1;
    /**
     * Empty at start, so the first summary built in refresh is always written.
     */
    private String lastSummary = "";
    /** false=停在看的记录上不追新；回到底部时恢复。 */
    boolean autoScroll = true;
    /**
     * Reused for every log render and cleared at the start of renderRecords.
     */
    private final StringBuilder logBuffer = new StringBuilder();

    public SpeedTestPanel(Context context) {
        super(context, "速率测试");

        // Placeholder text; the refresh at the end of the constructor replaces it with the real
        // network description.
        resultLine = UiFactory.createText(context, "本次测试走：—", 12.5f, UiFactory.GOOD);
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        resultParams.setMargins(0, UiFactory.dp(2), 0, 0);
        content.addView(resultLine, resultParams);

        // 开始/停止 圆按钮：面板填色 + 描边，描边色跟文字色一致
        startButton = UiFactory.createVerticalLayout(context);
        startButton.setGravity(Gravity.CENTER);
        // Same width and height, so the outlined dot background draws as a circle.
        int startSize = UiFactory.dp(172);
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(startSize, startSize);
        startParams.gravity = Gravity.CENTER_HORIZONTAL;
        startParams.setMargins(0, UiFactory.dp(10), 0, UiFactory.dp(8));
        startButton.setLayoutParams(startParams);
        // Outline color matches the label color; refresh swaps both to badColor while a test runs.
        startButton.setBackground(UiFactory.createOutlinedDot(UiFactory.PANEL_COLOR, UiFactory.ACCENT, 3.0f));
        startLabel = UiFactory.createText(context, "开始", 25, UiFactory.ACCENT);
        startLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        startLabel.setGravity(Gravity.CENTER);
        startButton.addView(startLabel);
        startButton.setOnClickListener(new RefreshClickListener2(this));
        content.addView(startButton);

        statusLine = UiFactory.createText(context, "", 11.5f, UiFactory.TEXT_SECONDARY);
        statusLine.setGravity(Gravity.CENTER);
        content.addView(statusLine, LayoutParamsFactory.createFullWidthParams());

        // 三格结果：单位和标题分开传
        LinearLayout row = UiFactory.createRow(context);
        latencyView = UiFactory.createHeroCard(context, "—", "ms", "延迟", UiFactory.TEXT_PRIMARY);
        downloadView = UiFactory.createHeroCard(context, "—", "Mbps", "下载", UiFactory.TEXT_PRIMARY);
        uploadView = UiFactory.createHeroCard(context, "—", "Mbps", "上传", UiFactory.TEXT_PRIMARY);
        // The first two cards get a right margin and the last does not, giving even gaps between
        // three equal-width cards.
        addCell(row, latencyView.container, true);
        addCell(row, downloadView.container, true);
        addCell(row, uploadView.container, false);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, UiFactory.dp(10), 0, 0);
        content.addView(row, rowParams);

        // 两份地址
        LinearLayout chamber = addSection2("测速地址");
        // These preference keys must match the ones toggleTest reads, or edits here would not
        // reach the test.
        addInputField(chamber, "下载地址", "speed.down.url", "一个够大的文件；默认是国内镜像", DEFAULT_DOWN_URL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addInputField(chamber, "上传地址", "speed.up.url", "要接受 POST；留空则跳过上传阶段", DEFAULT_UP_URL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        // 两道门 — 谁先到谁停
        LinearLayout gates = addSection2("闸门（手机流量是用户自己的）");
        addInputField(gates, "单阶段时长上限（秒）", "speed.sec", "2 ~ 120", String.valueOf(DEFAULT_SEC_LIMIT), InputType.TYPE_CLASS_NUMBER);
        addInputField(gates, "单阶段流量上限（MB）", "speed.mb", "1 ~ 500；到点或到量就停，谁先到算谁", String.valueOf(DEFAULT_MB_LIMIT), InputType.TYPE_CLASS_NUMBER);

        // 输出折叠条
        summaryView = UiFactory.createText(context, "", 12, UiFactory.ACCENT);
        int sumPad = UiFactory.dp(10);
        summaryView.setPadding(sumPad, sumPad, sumPad, sumPad);
        summaryView.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 8));
        summaryView.setOnClickListener(new SummaryClickListener(this));
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.setMargins(0, UiFactory.dp(4), 0, 0);
        content.addView(summaryView, summaryParams);

        // 测速输出：等宽 + 可选中
        outputView = UiFactory.createMonoText(context, "", 9.5f, UiFactory.TEXT_PRIMARY);
        int pad = UiFactory.dp(8);
        outputView.setPadding(pad, pad, pad, pad);
        outputView.setTextIsSelectable(true);
        outputScroll = new ScrollView(context);
        outputScroll.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 8));
        outputScroll.addView(outputView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        UiFactory.addScrollChild(scroll, outputScroll);
        outputContainer = UiFactory.createVerticalLayout(context);
        LinearLayout.LayoutParams outputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UiFactory.dp(200));
        outputParams.setMargins(0, UiFactory.dp(6), 0, 0);
        outputContainer.addView(outputScroll, outputParams);
        content.addView(outputContainer);
        // 输出布局变化时处理滚动跟随
        outputView.addOnLayoutChangeListener(new OutputLayoutListener(this));
        // Fills every text before the page is shown; the initial tracker values force the summary
        // and log to be written here.
        refresh();
        buildStatusView();
    }

    /**
     * Width 0 with weight 1 splits the row equally among the cells.
     */
    private void addCell(LinearLayout row, android.view.View v, boolean mid) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        if (mid) p.setMargins(0, 0, UiFactory.dp(6), 0);
        row.addView(v, p);
    }

    /** 输出区是否停在底部（尺寸还没量出来时也算在底部）。 */
    private boolean isAtBottom() {
        // Counts as bottom when the visible bottom edge is within 30dp of the content end: at
        // density 1, viewport 400, content 1000 and scrollY 580 give 980 ≥ 970, so true.
        int viewportHeight = outputScroll.getHeight();
        int contentHeight = outputView.getHeight();
        return viewportHeight <= 0 || contentHeight <= 0
                || outputScroll.getScrollY() + viewportHeight >= contentHeight - UiFactory.dp(30);
    }

    /** 这次测速走的网络：优先数据卡；系统没上报时照实说。 */
    private String describeNetwork() {
        CellStatsManager cellStats = CellStatsManager.getInstance();
        // Prefers the cell CellStatsManager marks as selected; the current cell is consulted only
        // to explain a missing report.
        CellSnapshot data = cellStats.findSelectedCell();
        if (data != null) return data.describeSlot();
        CellSnapshot phone = cellStats.getCurrentCell();
        // Both fallback strings begin with the prefixes refresh checks to color the line as
        // unknown, so the texts must stay in step.
        if (phone != null && phone.regStatusCode < 0) return "本机未上报（系统没回答当前数据卡）";
        return "未知";
    }

    final void toggleTest() {
        SpeedTest existing = SpeedTest.current();
        // A test still running is cancelled instead of starting another, so the same button acts
        // as stop.
        if (existing != null && !existing.finished) {
            existing.cancel();
            refresh();
            return;
        }
        // 上一次已跑完的先释放
        if (existing != null) existing.release();
        // Read as the message to show when validateAndCreate returns null.
        String[] error = new String[1];
        SpeedTest test = SpeedTest.validateAndCreate(
                ConfigPrefs.getString2(context, "speed.down.url", DEFAULT_DOWN_URL),
                ConfigPrefs.getString2(context, "speed.up.url", DEFAULT_UP_URL),
                ConfigPrefs.getInt(context, "speed.sec", DEFAULT_SEC_LIMIT),
                ConfigPrefs.getInt(context, "speed.mb", DEFAULT_MB_LIMIT),
                describeNetwork(), true, error);
        // Invalid settings start nothing: the message appears as a long toast and the panel is
        // left as it was.
        if (test == null) {
            Toast.makeText(context, error[0], Toast.LENGTH_LONG).show();
            return;
        }
        // The listener is attached before start, so updates from the first phase reach this panel.
        test.setListener(new UpdateForwarder(this));
        test.start();
        // Refreshes at once so the button flips to stop without waiting for a test update.
        refresh();
    }

    private void renderRecords(SpeedTest test) {
        logBuffer.setLength(0);
        // A null test and a null log both lead to the empty-state hint.
        List<String> log = test == null ? null : test.getLogs();
        int lines = log == null ? 0 : log.size();
        if (lines == 0) {
            logBuffer.append("（还没有测速记录。点上面的圆按钮开始。）");
        } else {
            // 只显示最后 MAX_VISIBLE_LINES 行
            int start = Math.max(0, lines - MAX_VISIBLE_LINES);
            if (start > 0) logBuffer.append("…只显示最后 ").append(MAX_VISIBLE_LINES).append(" 行，本页共 ").append(lines).append(" 行\n");
            for (int i = start; i < lines; i++) logBuffer.append(log.get(i)).append('\n');
        }
        outputView.setText(logBuffer.toString());
        // Re-enables following when the reader is at the bottom after the new text is set.
        if (isAtBottom()) autoScroll = true;
    }

    private static String formatMbps(Double mbps) {
        if (mbps == null) return "—";
        // Values of 100 and above are rounded to whole numbers, smaller ones keep one decimal:
        // 123.6 gives 124, 45.27 gives 45.3; Locale.US keeps the dot separator.
        return mbps >= 100 ? String.valueOf(Math.round(mbps)) : String.format(Locale.US, "%.1f", mbps);
    }

    final void refresh() {
        SpeedTest test = SpeedTest.current();
        // A test that exists but is finished counts as idle, so its results stay on screen while
        // the button offers a restart.
        boolean running = test != null && !test.finished;

        // 开始/停止 按钮：文字 + 描边随运行状态跳（跑着=停止 红，空闲=开始 accent）
        if (running != wasRunning) {
            wasRunning = running;
            startLabel.setText(running ? "停止" : "开始");
            startLabel.setTextColor(running ? UiFactory.BAD : UiFactory.ACCENT);
            startButton.setBackground(UiFactory.createOutlinedDot(UiFactory.PANEL_COLOR, running ? UiFactory.BAD : UiFactory.ACCENT, 3.0f));
        }

        // 本次走在哪个网上：测过的写它；没测过就说下一次会测谁
        String scenario = test != null ? test.scenario : describeNetwork();
        resultLine.setText("本次测试走：" + scenario);
        // 未知的不标绿
        boolean scenarioKnown = !scenario.startsWith("本机未上报") && !scenario.startsWith("未知");
        resultLine.setTextColor(scenarioKnown ? UiFactory.GOOD : UiFactory.WARN);

        // Three states: running shows the live status, finished shows the end reason, no test
        // shows the start hint.
        if (running) {
            statusLine.setText(test.getStatusText());
            statusLine.setTextColor(UiFactory.ACCENT);
        } else if (test != null) {
            statusLine.setText("已结束（" + test.endReason + "）· 点圆按钮可重测");
            statusLine.setTextColor(UiFactory.TEXT_SECONDARY);
        } else {
            statusLine.setText("点圆按钮开始：时延 → 下载 → 上传");
            statusLine.setTextColor(UiFactory.TEXT_SECONDARY);
        }

        // Latency is rounded to whole milliseconds; a missing value shows a dash in the secondary
        // color.
        latencyView.setTitle(test != null && test.latencyAvg != null ? String.valueOf(Math.round(test.latencyAvg)) : "—",
                test != null && test.latencyAvg != null ? UiFactory.TEXT_PRIMARY : UiFactory.TEXT_SECONDARY);
        downloadView.setTitle(formatMbps(test == null ? null : test.downloadMbps),
                test != null && test.downloadMbps != null ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);
        uploadView.setTitle(formatMbps(test == null ? null : test.uploadMbps),
                test != null && test.uploadMbps != null ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);

        // 折叠条摘要（变了才写）
        String summary = "测速输出　" + (outputExpanded ? "▾ 收起" : "▸ 展开") + "　"
                + (test == null ? "尚无记录" : running ? "进行中 · " + test.phase : "已结束 · " + test.endReason);
        if (!summary.equals(lastSummary)) {
            lastSummary = summary;
            summaryView.setText(summary);
        }
        if (outputExpanded != outputVisible) {
            outputVisible = outputExpanded;
            outputContainer.setVisibility(outputExpanded ? View.VISIBLE : View.GONE);
        }

        // 输出：记录版本变了才重写
        long version = test == null ? 0 : test.logVersion;
        if (version != lastRecordTime) {
            lastRecordTime = version;
            renderRecords(test);
        }
    }

    @Override
    public void onRefresh() {
        // Refreshes after the base onRefresh so the page shows the test's state at that moment.
        super.onRefresh();
        refresh();
    }

    @Override
    public String getTitle() {
        return "speed";
    }
}
