/*
 * Draws a signal trend chart for the last minute, ending at the clock time of each draw. onMeasure
 * sizes the height from how many of the RSRP/SINR switches in DiagPointSwitch are on. onDraw then
 * shows either a placeholder with toggle tags, when none are on, or a header timeline of cell
 * segments followed by one panel per enabled metric, each holding two curves. setData and refresh
 * swap the shared CardSeries and request a new layout only when the enabled count changes, because
 * height depends on it. The header and the panels map timestamps to x with the same window and
 * margins, so segment switch lines line up with curve points.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 信号趋势图：顶部为占用小区时间轴，下方按开关显示 RSRP / SINR 面板，
 * 每个面板画 4G / 5G 两条折线，时间窗为最近一分钟。
 *
 * 1. onMeasure 根据启用的面板数量决定高度
 * 2. onDraw 按时间戳把采样映射到横轴绘制折线
 */
public class ChartView extends View {

    /**
     * Length of the visible window; onDraw sets start = now minus this, so the x axis always spans
     * the 60 seconds before the moment of drawing.
     */
    private static final long MINUTE_MS = 60_000L;

    // ============ 面板布局常量（dp） ============
    /** 没有任何面板时的高度 */
    private static final float MIN_HEIGHT_DP = 50f;

    /** 顶部时间轴高度 */
    private static final float HEADER_HEIGHT_DP = 32f;
    /** 每个面板高度 */
    private static final float ROW_HEIGHT_DP = 42f;
    /** 面板间距 */
    private static final float ROW_GAP_DP = 3f;
    /** 左边距（留给纵轴标签） */
    private static final float LEFT_MARGIN_DP = 46f;
    /** 右边距（显示当前值） */
    private static final float RIGHT_INSET_DP = 54f;

    /**
     * Reused on every timeline draw and filled by NetSegment.fillSegments, so no new list is
     * allocated per frame; only drawTimeline and hasVisibleLabel read it.
     */
    private final List<NetSegment> timelineSegments = new ArrayList<NetSegment>();

    // ============ 数据 ============
    private CardSeries cellData;

    // ============ 提示文字 ============
    private String hintText = "点上方 RSRP / SINR 开始记录";
    /**
     * Last enabled-panel count seen by setData/refresh. It starts at -1, which countEnabled (0..2)
     * never returns, so the first call always triggers requestLayout.
     */
    private int lastEnabledCount = -1;

    // ============ Paint ============
    // 时间轴 Paint
    private final Paint operatorLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint operatorSubLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint operatorDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint operatorBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint toggleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 折线图 Paint
    private final Paint rssiLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // 4G / 5G 折线共用
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);       // 最新点

    // 面板 Paint
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One Path shared by both curves of a panel; drawCurve resets it before building, so each
     * curve is built and drawn on its own.
     */
    private final Path pathPrimary = new Path();

    // ============ 构造 ============
    public ChartView(Context context) {
        super(context);

        // 初始化画笔（复用以减少 GC）
        gridPaint.setColor(UiFactory.TILE_BORDER);
        gridPaint.setStrokeWidth(UiFactory.dp(0.5f));
        rssiLinePaint.setStyle(Paint.Style.STROKE);
        rssiLinePaint.setStrokeWidth(UiFactory.dp(1.7f));
        rssiLinePaint.setStrokeCap(Paint.Cap.ROUND);
        rssiLinePaint.setStrokeJoin(Paint.Join.ROUND);
        bgPaint.setColor(UiFactory.PANEL_COLOR);
        chartPaint.setColor(UiFactory.CARD_BACKGROUND);
        textPaint.setColor(UiFactory.TEXT_SECONDARY);
        textPaint.setTextSize(UiFactory.dp(10f));
        axisTextPaint.setTextSize(UiFactory.dp(10f));
        axisTextPaint.setTypeface(Typeface.MONOSPACE);
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);
        dotPaint.setStyle(Paint.Style.FILL);

        toggleLinePaint.setStyle(Paint.Style.STROKE);
        toggleLinePaint.setStrokeWidth(UiFactory.dp(1f));
        toggleLinePaint.setColor(UiFactory.BORDER_COLOR);
        // Dashed stroke for segment switch lines; drawEmpty briefly clears this effect and then
        // installs a fresh dash with the same intervals.
        toggleLinePaint.setPathEffect(new DashPathEffect(new float[]{UiFactory.dp(3f), UiFactory.dp(3f)}, 0));

        operatorLabelPaint.setTextSize(UiFactory.dp(10f));
        operatorSubLabelPaint.setTextSize(UiFactory.dp(9f));
        operatorSubLabelPaint.setTypeface(Typeface.MONOSPACE);
        operatorDotPaint.setStyle(Paint.Style.FILL);
        operatorBarPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the header strip: the background, segments built from cellData, dashed switch lines, a
     * coloured bar per segment, a dim overlay under the newest segment, and labels placed
     * newest-first so older labels give way when space runs out.
     */
    private void drawTimeline(Canvas canvas,
                              int width,
                              int height,
                              float timelineTop,
                              float leftMargin,
                              float rightInset,
                              long windowStart,
                              long windowEnd) {
        // The background reaches 3dp below timelineTop, overlapping the gap above the first panel.
        RectF bg = new RectF(0, 0, width, UiFactory.dp(3f) + timelineTop);
        canvas.drawRoundRect(bg, UiFactory.dp(4f), UiFactory.dp(4f), chartPaint);

        // 按采样切出占用小区的分段
        List<NetSegment> segments = timelineSegments;
        CardSeries d = cellData;
        // When cellData is null, null arrays and size 0 are passed; the resulting list decides
        // everything below.
        NetSegment.fillSegments(
                d == null ? null : d.timestamps,
                d == null ? 0 : d.size,
                d == null ? null : d.labels,
                d == null ? null : d.flags,
                segments);
        textPaint.setColor(UiFactory.ACCENT);
        textPaint.setTextSize(UiFactory.dp(9f));
        float timelineRight = width - rightInset;
        // The zoom hint sits in the right inset, past the end of the timeline. textPaint is then
        // set back to 10dp secondary because drawPanel and drawEmpty rely on that state.
        canvas.drawText("点图放大", UiFactory.dp(4f) + timelineRight, timelineTop / 2f + UiFactory.dp(3f) / 2f + UiFactory.dp(3f), textPaint);
        textPaint.setTextSize(UiFactory.dp(10f));
        textPaint.setColor(UiFactory.TEXT_SECONDARY);

        // No segments means nothing to place on the axis, so only a message is drawn and bars,
        // switch lines and labels are skipped.
        if (segments.isEmpty()) {
            textPaint.setColor(UiFactory.TEXT_SECONDARY);
            canvas.drawText("还没有采样，无法标注占用小区", UiFactory.dp(6f), UiFactory.dp(13f), textPaint);
            return;
        }

        float usableWidth = (width - leftMargin - rightInset);
        if (usableWidth <= 0f) return;

        // Starts at 1 because the first segment's start is not a switch. timeToX returns NaN
        // outside the window, so switches older than a minute draw no line. Each line runs from
        // timelineTop to the full view height, crossing every panel.
        for (int i = 1; i < segments.size(); i++) {
            long switchTime = segments.get(i).startMs;
            float switchX = timeToX(switchTime, leftMargin, usableWidth, windowStart, windowEnd);
            if (!Float.isNaN(switchX)) {
                canvas.drawLine(switchX, timelineTop, switchX, height, toggleLinePaint);
            }
        }

        float barTop = UiFactory.dp(3f);

        float labelY = UiFactory.dp(15.5f);
        float metaY = UiFactory.dp(25f);
        int drawn = 0;
        // 从最新一段往回画，最新的段优先标注
        float nextLabelLeft = Float.MAX_VALUE;
        // nextLabelLeft holds the left edge, minus padding, of the last label drawn. It starts at
        // Float.MAX_VALUE, so the newest visible labelled segment always passes the collision
        // test.
        for (int i = segments.size() - 1; i >= 0; i--) {
            NetSegment seg = segments.get(i);
            boolean isCurrent = (i == segments.size() - 1);

            // timeToPos does not clip, so a segment straddling a window edge keeps its true ends;
            // the check and clamps below keep only the visible part.
            float rawStartX = timeToPos(seg.startMs, leftMargin, usableWidth, windowStart, windowEnd);
            float rawEndX = timeToPos(seg.endMs, leftMargin, usableWidth, windowStart, windowEnd);
            // Segments entirely left of the plot area or entirely inside the right inset are
            // skipped, with no bar and no label.
            if (rawEndX <= leftMargin || rawStartX >= timelineRight) continue;

            float x1 = Math.max(rawStartX, leftMargin);
            float x2 = Math.min(rawEndX, timelineRight);

            operatorBarPaint.setColor(NetworkUtils.colorForFlag(seg.fiveG));
            operatorBarPaint.setAlpha(230);
            float minWidth = UiFactory.dp(1f);
            // Keeps at least 1dp of bar, so a very short segment stays visible: for x1=100 and
            // x2=100.3, the bar runs to 100 plus dp(1).
            float drawRight = Math.max(minWidth + x1, x2);
            canvas.drawRect(new RectF(x1, 0f, drawRight, barTop), operatorBarPaint);

            // The last segment in the list is treated as current; the dim overlay fills the header
            // between the bar and timelineTop over its span.
            if (isCurrent) {
                operatorDotPaint.setColor(UiFactory.DIM_OVERLAY);
                canvas.drawRect(new RectF(x1, barTop, x2, timelineTop), operatorDotPaint);
            }

            String label = seg.label;
            // A segment without a label still gets its bar, but it draws no text and does not move
            // nextLabelLeft.
            if (label == null || label.isEmpty()) continue;
            // 主标签：小区标识
            String primary = seg.label;
            // 次标签：只显示占用时长
            String secondary = "占 " + seg.durationText();

            operatorLabelPaint.setColor(NetworkUtils.colorForFlag(seg.fiveG));
            operatorLabelPaint.setFakeBoldText(isCurrent);
            operatorSubLabelPaint.setColor(isCurrent ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);

            float primaryWidth = operatorLabelPaint.measureText(primary);
            float secondaryWidth = operatorSubLabelPaint.measureText(secondary);
            float labelWidth = Math.max(primaryWidth, secondaryWidth);

            float padding = UiFactory.dp(4f);
            // Centres the label, then keeps it inside the bar. Example with padding 4: for a bar
            // from 100 to 300 and label width 60, centerX is 170. For a bar from 100 to 140,
            // centerX is 90, which is raised to minLeft 104; 104+60 exceeds 136, so max(104, 76)
            // keeps 104 and the text runs past the bar's right end.
            float centerX = (x1 + x2) / 2f - labelWidth / 2f;
            // 标签水平居中，但限制在 bar 内
            float minLeft = x1 + padding;
            if (centerX < minLeft) {
                centerX = minLeft;
            }
            float maxRight = x2 - padding;
            if (centerX + labelWidth > maxRight) {
                centerX = Math.max(minLeft, maxRight - labelWidth);
            }

            // 碰撞检测：与已绘制的右侧标签重叠则跳过
            if (labelWidth + centerX + padding > nextLabelLeft) continue;

            canvas.drawText(primary, centerX, labelY, operatorLabelPaint);
            canvas.drawText(secondary, centerX, metaY, operatorSubLabelPaint);
            drawn++;
            nextLabelLeft = centerX - padding;
        }

        // No label fit. hasVisibleLabel decides whether the segments were too narrow or whether no
        // visible segment carried an identifier, and the matching hint is drawn in the label row.
        if (drawn == 0) {
            operatorLabelPaint.setFakeBoldText(false);
            operatorLabelPaint.setColor(UiFactory.TEXT_SECONDARY);
            // 有可见的带标识段却一个都没标出 → 段太窄，需要放大
            boolean stretched = hasVisibleLabel(segments, leftMargin, usableWidth, windowStart, windowEnd);
            String hint = stretched
                    ? "段太窄，这一屏放不下小区名 —— 点图放大到 10 秒级可看清"
                    : "窗口内未上报小区标识，无法标注";
            canvas.drawText(hint, UiFactory.dp(6f), UiFactory.dp(15.5f), operatorLabelPaint);
        }
    }

    /**
     * Used only when both switches are off. It fills the whole view with the card colour, shows
     * the message and hintText, and draws the on/off state of each switch near the bottom right.
     */
    private void drawEmpty(Canvas canvas, int width, int height) {
        canvas.drawRoundRect(new RectF(0, 0, width, height), UiFactory.dp(6f), UiFactory.dp(6f), chartPaint);

        textPaint.setColor(UiFactory.WARN);
        canvas.drawText("未记录信号曲线", UiFactory.dp(10f), UiFactory.dp(16f), textPaint);
        textPaint.setColor(UiFactory.TEXT_SECONDARY);
        canvas.drawText(hintText, UiFactory.dp(10f), UiFactory.dp(31f), textPaint);

        // The dash is removed so the toggle circles draw solid, and it is restored below because
        // drawTimeline expects the dashed stroke.
        toggleLinePaint.setPathEffect(null);
        float tagY = height - UiFactory.dp(9f);
        // i=0 is RSRP, drawn 92dp from the right edge; i=1 is SINR, drawn 48dp from the right
        // edge. Green marks a switch that is on.
        for (int i = 0; i < 2; i++) {
            boolean on = i == 0 ? isRsrpOn() : isSinrOn();
            float x = width - UiFactory.dp(i == 0 ? 92f : 48f);
            toggleLinePaint.setColor(on ? UiFactory.GOOD : UiFactory.BORDER_COLOR);
            canvas.drawCircle(x, tagY, UiFactory.dp(3f), toggleLinePaint);
            textPaint.setColor(on ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);
            canvas.drawText(i == 0 ? "RSRP" : "SINR", x + UiFactory.dp(6f), UiFactory.dp(3.5f) + tagY, textPaint);
        }
        toggleLinePaint.setPathEffect(new DashPathEffect(new float[]{UiFactory.dp(3f), UiFactory.dp(3f)}, 0));
    }

    // ============ 面板绘制 ============
    /**
     * 绘制一个面板（RSRP 或 SINR）。
     *
     * @param panelTop        面板顶 Y
     * @param panelHeight     面板高度
     * @param leftMarginPx    左边距
     * @param rightInsetPx    右边距
     * @param minThreshold    纵轴下限
     * @param maxThreshold    纵轴上限
     * @param chartTitle      面板标题
     * @param primarySeries   4G 曲线数据
     * @param secondarySeries 5G 曲线数据
     * @param sampleCount     采样点数量
     * @param windowStartMs   窗口开始时间
     * @param windowEndMs     窗口结束时间
     * @param usePrecise      是否用精确显示（SINR 用 %.1f）
     * @param isSinrChart     是否是 SINR 图表（决定缺数据时的提示）
     */
    private void drawPanel(Canvas canvas, float panelTop, float panelHeight,
                           float leftMarginPx, float rightInsetPx,
                           float minThreshold, float maxThreshold,
                           String chartTitle,
                           float[] primarySeries, float[] secondarySeries,
                           int sampleCount, long windowStartMs, long windowEndMs,
                           boolean usePrecise, boolean isSinrChart) {
        // Draws in this order: background, grid, left labels, latest values on the right, then
        // curves. The early returns below skip only the curves; labels and values are always
        // drawn.
        int width = getWidth();

        // 1. 背景
        float panelBottom = panelTop + panelHeight;
        RectF bg = new RectF(0, panelTop, width, panelBottom);
        canvas.drawRoundRect(bg, UiFactory.dp(6f), UiFactory.dp(6f), bgPaint);

        // 2. 网格线（3 条：上/中/下）
        float gridPadding = UiFactory.dp(4f);
        float gridTop = panelTop + gridPadding;
        float gridBottom = panelBottom - gridPadding;
        float gridRight = width - rightInsetPx;

        canvas.drawLine(leftMarginPx, gridTop, gridRight, gridTop, gridPaint);
        canvas.drawLine(leftMarginPx, gridBottom, gridRight, gridBottom, gridPaint);
        float gridMiddle = (gridTop + gridBottom) / 2f;
        canvas.drawLine(leftMarginPx, gridMiddle, gridRight, gridMiddle, gridPaint);

        // 3. 左侧 Y 轴标签
        textPaint.setColor(UiFactory.TEXT_SECONDARY);
        // Left labels are stacked around the panel's vertical centre: the title 6dp above it, the
        // upper bound 11dp below the title, and the lower bound 21dp below the title.
        float labelDy = panelHeight / 2f + panelTop;
        float titleY = labelDy - UiFactory.dp(6f);
        canvas.drawText(chartTitle,
                UiFactory.dp(5f), titleY, textPaint);
        canvas.drawText(formatRounded(maxThreshold),
                UiFactory.dp(5f), UiFactory.dp(11f) + titleY, textPaint);
        canvas.drawText(formatRounded(minThreshold),
                UiFactory.dp(5f), titleY + UiFactory.dp(21f), textPaint);

        axisTextPaint.setTextSize(UiFactory.dp(10f));
        float rightDy = labelDy - UiFactory.dp(4f);
        axisTextPaint.setColor(NetworkUtils.getPrimaryColor());
        // Flags 1 and 2 let formatValue check, through CardSeries.hasFlag, whether the 4G or 5G
        // reading is present before showing a number.
        canvas.drawText("4G " + formatValue(primarySeries, sampleCount, 1, usePrecise),
                width - UiFactory.dp(4f), rightDy, axisTextPaint);
        axisTextPaint.setColor(NetworkUtils.getSecondaryColor());
        canvas.drawText("5G " + formatValue(secondarySeries, sampleCount, 2, usePrecise),
                width - UiFactory.dp(4f), rightDy + UiFactory.dp(11f), axisTextPaint);

        // 4. 绘制折线
        float usableWidth = width - leftMarginPx - rightInsetPx;
        // When the margins leave no plot width, no curves or missing-data text are drawn.
        if (usableWidth <= 0) return;

        // 无数据时：明显提示，不画折线
        if (!CardSeries.hasValidFloat(primarySeries, sampleCount)
                && !CardSeries.hasValidFloat(secondarySeries, sampleCount)) {
            textPaint.setColor(UiFactory.WARN);
            textPaint.setTextSize(UiFactory.dp(9.5f));
            canvas.drawText(describeMissing(isSinrChart),
                    leftMarginPx + UiFactory.dp(2f), gridMiddle + UiFactory.dp(3.5f), textPaint);
            textPaint.setTextSize(UiFactory.dp(10f));
            textPaint.setColor(UiFactory.TEXT_SECONDARY);
            return;
        }

        // Fewer than two samples cannot form a segment, so neither line nor end dot is drawn.
        if (sampleCount < 2) return;

        drawCurve(canvas, primarySeries, sampleCount,
                NetworkUtils.getPrimaryColor(),
                minThreshold, maxThreshold,
                leftMarginPx, rightInsetPx, usableWidth,
                gridTop, gridBottom, windowStartMs, windowEndMs);

        drawCurve(canvas, secondarySeries, sampleCount,
                NetworkUtils.getSecondaryColor(),
                minThreshold, maxThreshold,
                leftMarginPx, rightInsetPx, usableWidth,
                gridTop, gridBottom, windowStartMs, windowEndMs);
    }

    /**
     * Builds a polyline through samples whose timestamp falls inside the window. A NaN value or an
     * out-of-range x resets started, so the next point begins a new subpath and a gap appears
     * instead of a bridging line. Timestamps come from cellData, which onDraw guarantees is
     * non-null whenever it passes a non-null series.
     */
    private void drawCurve(Canvas canvas, float[] series, int sampleCount,
                           int color,
                           float minThreshold, float maxThreshold,
                           float leftMarginPx, float rightInsetPx, float usableWidth,
                           float gridTop, float gridBottom,
                           long windowStartMs, long windowEndMs) {
        if (series == null || sampleCount <= 0) return;
        float chartRight = getWidth() - rightInsetPx;

        rssiLinePaint.setColor(color);
        pathPrimary.reset();
        boolean started = false;
        float lastX = Float.NaN;
        float lastY = Float.NaN;
        for (int i = 0; i < sampleCount; i++) {
            float value = series[i];
            float x = timeToX(cellData.timestamps[i], leftMarginPx, usableWidth, windowStartMs, windowEndMs);
            if (Float.isNaN(x) || Float.isNaN(value) || x < leftMarginPx || x > chartRight) {
                started = false;
                continue;
            }
            float y = toY(value, minThreshold, maxThreshold, gridTop, gridBottom);
            if (!started) {
                pathPrimary.moveTo(x, y);
                started = true;
            } else {
                pathPrimary.lineTo(x, y);
            }
            lastX = x;
            lastY = y;
        }
        canvas.drawPath(pathPrimary, rssiLinePaint);

        // The dot marks the last plotted point, even when later samples were skipped as NaN.
        if (!Float.isNaN(lastX)) {
            dotPaint.setColor(color);
            canvas.drawCircle(lastX, lastY, UiFactory.dp(2.4f), dotPaint);
        }
    }

    // ============ 辅助方法 ============
    private String formatRounded(float value) {
        // Rounds axis bounds for display, for example -140f to "-140".
        return String.valueOf(Math.round(value));
    }

    /**
     * Returns 0 to 2. It decides both the measured height and whether onDraw shows panels or the
     * placeholder.
     */
    private int countEnabled() {
        int n = 0;
        if (isRsrpOn()) n++;
        if (isSinrOn()) n++;
        return n;
    }

    /** 折线缺失的具体原因 —— RSRP/SINR 一视同仁：只说缺的是哪个、怎么开 */
    private String describeMissing(boolean isSinrChart) {
        if (isSinrChart) {
            if (!isSinrOn()) return "未开启 SINR 打点 → 点上方的「SINR 曲线」";
            CardSeries d = cellData;
            // SINR 只报 0 的卡：按摆设字段提示，而不是没测到
            if (d != null && d.valid) {
                return "本机不提供 SINR —— 该卡这条通道一直只报 0，判为摆设字段";
            }
            return "本卡在这段时间里没有上报过 SINR（不是 0，是没测到）";
        }
        if (!isRsrpOn()) return "未开启 RSRP 打点 → 点上方的「RSRP 曲线」";
        return "本卡在这段时间里没有上报过 RSRP（不是差，是没测到）";
    }

    private boolean isRsrpOn() {
        return DiagPointSwitch.rsrpEnabled;
    }

    private boolean isSinrOn() {
        return DiagPointSwitch.sinrEnabled;
    }

    /** 读 flag 有效则返真值，否则 "—" */
    private String formatValue(float[] series, int sampleCount, int flag, boolean usePrecise) {
        CardSeries d = cellData;
        if (d == null || !CardSeries.hasFlag(d.flags, sampleCount, flag)) {
            return "\u2014";
        }
        float value = CardSeries.valueAt(series, sampleCount);
        if (Float.isNaN(value)) {
            return "\u2014";
        }
        return usePrecise ? String.format(Locale.US, "%.1f", value)
                : String.valueOf(Math.round(value));
    }

    /**
     * Maps minThreshold to gridBottom and maxThreshold to gridTop, clamping out-of-range values to
     * the edges. For RSRP with -140..-40, -90 gives pct 0.5 and lands on the middle grid line,
     * while -150 clamps to the bottom.
     */
    private float toY(float value, float minThreshold, float maxThreshold, float gridTop, float gridBottom) {
        float denominator = maxThreshold - minThreshold;
        float pct = (value - minThreshold) / denominator;
        // 限制在 [0, 1]
        pct = Math.max(0f, Math.min(1f, pct));
        return gridBottom - pct * (gridBottom - gridTop);
    }

    /** 时间映射到横坐标；超出窗口返回 NaN */
    private float timeToX(long timeMs, float leftMargin, float usableWidth, long windowStart, long windowEnd) {
        double pct = (timeMs - windowStart) / (double) (windowEnd - windowStart);
        if (pct < 0.0 || pct > 1.0) return Float.NaN;
        return (float) (leftMargin + usableWidth * pct);
    }

    /** 时间映射到横坐标，不裁剪到窗口内 */
    private float timeToPos(long timeMs, float leftMargin, float usableWidth, long windowStart, long windowEnd) {
        double pct = (timeMs - windowStart) / (double) (windowEnd - windowStart);
        return (float) (leftMargin + usableWidth * pct);
    }

    /**
     * 是否有带标签的段落在当前时间窗的可见范围内。
     * 用来区分「标不出来」是因为段太窄需要放大，还是窗口内根本没有小区标识。
     */
    private boolean hasVisibleLabel(List<NetSegment> segs,
                                    float leftMargin, float usableWidth,
                                    long windowStart, long windowEnd) {
        for (NetSegment seg : segs) {
            String l = seg.label;
            if (l == null || l.isEmpty()) continue;
            float x1 = timeToPos(seg.startMs, leftMargin, usableWidth, windowStart, windowEnd);
            if (timeToPos(seg.endMs, leftMargin, usableWidth, windowStart, windowEnd) > leftMargin
                    && x1 < getWidth() - UiFactory.dp(RIGHT_INSET_DP)) {
                return true;
            }
        }
        return false;
    }

    // ============ 公开 API ============
    public void refresh() {
        // Call after the switches change: layout is redone only when the panel count changed,
        // since height depends on it, and the view is always redrawn.
        int n = countEnabled();
        if (n != lastEnabledCount) {
            lastEnabledCount = n;
            requestLayout();
        }
        invalidate();
    }

    /**
     * A null or empty hint keeps the previous hintText. The series object is kept by reference,
     * and its arrays are read on every draw.
     */
    public void setData(CardSeries data, String hint) {
        this.cellData = data;
        if (hint != null && !hint.isEmpty()) {
            this.hintText = hint;
        }
        int n = countEnabled();
        if (n != lastEnabledCount) {
            lastEnabledCount = n;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size can be zero, and nothing is drawn.
        if (width <= 0 || height <= 0) return;
        int enabled = countEnabled();
        if (enabled == 0) {
            drawEmpty(canvas, width, height);
            return;
        }

        // The window end is read on each draw, so the chart moves forward only when it is
        // invalidated again.
        long end = System.currentTimeMillis();
        long start = end - MINUTE_MS;
        float headerH = UiFactory.dp(HEADER_HEIGHT_DP);
        float gap = UiFactory.dp(ROW_GAP_DP);
        float rowH = UiFactory.dp(ROW_HEIGHT_DP);
        float leftPx = UiFactory.dp(LEFT_MARGIN_DP);
        float rightPx = UiFactory.dp(RIGHT_INSET_DP);

        drawTimeline(canvas, width, height, headerH, leftPx, rightPx, start, end);

        // Each enabled panel starts below the header plus one gap and advances row by its height
        // plus a gap, so SINR takes the first slot when RSRP is off.
        float row = headerH + gap;

        if (isRsrpOn()) {
            CardSeries d = cellData;
            // RSRP uses a -140..-40 axis with whole-number values; SINR below uses -10..30 with
            // one decimal and the SINR-specific missing text.
            drawPanel(canvas, row, rowH, leftPx, rightPx, -140f, -40f,
                    "RSRP",
                    d == null ? null : d.rssiValues, d == null ? null : d.rsrpValues,
                    d == null ? 0 : d.size, start, end, false, false);
            row += rowH + gap;
        }
        if (isSinrOn()) {
            CardSeries d = cellData;
            drawPanel(canvas, row, rowH, leftPx, rightPx, -10f, 30f,
                    "SINR",
                    d == null ? null : d.sinrValues, d == null ? null : d.rsrqValues,
                    d == null ? 0 : d.size, start, end, true, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec size whatever its mode; only the height is computed
        // here.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int n = countEnabled();
        // 时间轴 + 间距 + 各面板及面板间距
        double heightDp = n == 0
                ? MIN_HEIGHT_DP
                : n * ROW_HEIGHT_DP + (HEADER_HEIGHT_DP + ROW_GAP_DP) + (n - 1) * ROW_GAP_DP;
        setMeasuredDimension(widthSize, UiFactory.dp((float) heightDp));
    }
}
