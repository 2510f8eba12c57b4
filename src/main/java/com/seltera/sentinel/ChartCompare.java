/*
 * Draws a scrollable time-window chart of coverage segments and signal metrics for one or more
 * cards, and lets the user drag the window through past samples. setData stores the series and
 * display switches, and onMeasure sizes the view from them. onDraw then picks the window ending at
 * currentTime, refits the metric axes with updateRange, draws the time grid, and lays out either
 * stacked per-card blocks (drawCard) or the compare layout (drawCompare). The drawing helpers
 * share mutable Paint objects, the segments scratch list and the persisted axis ranges, so each
 * helper sets the paint state it needs before drawing. Touch drags, moveTo and resetToLatest
 * change currentTime or followLatest, report the change through the listener and request a redraw.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Compare chart for per-card coverage segments and RSRP/SINR trends over a
 * horizontally draggable time window.
 *
 * Two layouts:
 * - single: each card is drawn as its own block.
 * - compare: two cards share the segment rows and metric charts, either on a
 *   shared axis or split per radio.
 */
public class ChartCompare extends View {

    /**
     * Layout sizes in dp, converted with UiFactory.dp at draw time; onMeasure adds them up in dp
     * and converts the total once.
     */
    static final float LEFT_GUTTER = 44f;
    static final float RIGHT_GUTTER = 72f;
    private static final float TOP_OFFSET = 13f;
    private static final float SECTION_TOP_GAP = 15f;
    private static final float ROW_TITLE_OFFSET = 14f;
    private static final float ROW_SPACING = 3f;
    private static final float BAR_HEIGHT = 30f;
    private static final float CHART_HEIGHT = 45f;
    private static final float SEPARATOR_GAP = 3f;
    private static final float BLOCK_SPACING = 8f;
    private static final float MIN_CONTENT_HEIGHT = 66f;
    /**
     * Tick label formats: mm:ss for windows up to five minutes, otherwise the first five
     * characters of HH:mm:ss, which is HH:mm.
     */
    private static final SimpleDateFormat LONG_TIME_FORMAT =
            new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat SHORT_TIME_FORMAT =
            new SimpleDateFormat("mm:ss", Locale.US);
    private static final int DASH_COLOR = 0x668B949E;

    /**
     * Never null: setData replaces a null argument with an empty array, so the loops over cards
     * need no null check.
     */
    private CardSeries[] cards = new CardSeries[0];

    /**
     * Which metric panels are shown; visiblePanelCount counts them, and zero of them means the
     * empty placeholder is drawn.
     */
    private boolean showRsrp = true;
    private boolean showSinr = false;
    /**
     * The values used when onMeasure last ran, compared in setData so requestLayout runs only when
     * the panel count, card count, compare mode or axis mode changes.
     */
    private boolean multiCard = false;
    private boolean sharedAxis = false;
    private boolean lastMultiCard = false;
    private boolean lastSharedAxis = false;

    /**
     * Width of the visible window in ms; currentTime is its right edge, so the window is
     * [currentTime - timeWindow, currentTime].
     */
    private long timeWindow = 60_000L;
    private long currentTime;
    /**
     * While true, onDraw and setData move currentTime to the newest sample on every update; a drag
     * or moveTo clears it and resetToLatest sets it again.
     */
    private boolean followLatest = true;
    private String hintText = "";

    // Axis ranges persist between draws; updateRange only changes them when the
    // data leaves them or fills too little of them.
    private float rsrpMin = -140f;
    /**
     * Defaults for the RSRP and SINR axes before any data has been seen.
     */
    private float rsrpMax = -40f;
    private float sinrMin = -10f;
    private float sinrMax = 30f;
    /**
     * Starts at -1, which visiblePanelCount never returns, so the first setData always requests a
     * layout.
     */
    private int lastRowCount = -1;
    private int lastCardCount = -1;

    /**
     * Paints are configured once in the constructor; labelPaint, valuePaint and dotPaint are
     * recolored and resized by each drawing helper before use.
     */
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint solidLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trianglePath = new Path();
    private final Paint dashedGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    /**
     * Scratch list shared by drawRowLabeled and drawBandLabeled; each passes it to fillSegments
     * before reading it, so its contents only belong to the card handled last.
     */
    private final List segments = new ArrayList();
    private final float[] scratchRange = new float[2];

    /**
     * Drag state: the down position decides when a move becomes a horizontal drag, and lastTouchX
     * is the point the last time shift was measured from.
     */
    private CompletionListener listener;
    private float touchDownX;
    private float touchDownY;
    private float lastTouchX;
    private boolean dragging;

    public ChartCompare(Context context) {
        super(context);
        // Clickable so that a tap that never becomes a drag can go through performClick in
        // onTouchEvent.
        setClickable(true);

        gridPaint.setColor(UiFactory.TILE_BORDER);
        gridPaint.setStrokeWidth(UiFactory.dp(0.5f));
        panelPaint.setColor(UiFactory.PANEL_COLOR);
        cardPaint.setColor(UiFactory.BG_DARKEST);
        separatorPaint.setColor(UiFactory.DIM_OVERLAY);
        solidLinePaint.setStyle(Paint.Style.STROKE);
        solidLinePaint.setStrokeWidth(UiFactory.dp(1.7f));
        solidLinePaint.setStrokeCap(Paint.Cap.ROUND);
        solidLinePaint.setStrokeJoin(Paint.Join.ROUND);
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setStrokeWidth(UiFactory.dp(1.7f));
        dashedLinePaint.setStrokeCap(Paint.Cap.ROUND);
        dashedLinePaint.setStrokeJoin(Paint.Join.ROUND);
        // Dashed lines for the second card in compare charts: 5 dp on, 3 dp off.
        dashedLinePaint.setPathEffect(new DashPathEffect(
                new float[]{UiFactory.dp(5f), UiFactory.dp(3f)}, 0));
        dotPaint.setStyle(Paint.Style.FILL);
        dashedGridPaint.setStyle(Paint.Style.STROKE);
        dashedGridPaint.setStrokeWidth(UiFactory.dp(1f));
        dashedGridPaint.setColor(DASH_COLOR);
        // Segment split lines use a 3 dp on, 3 dp off dash in DASH_COLOR.
        dashedGridPaint.setPathEffect(new DashPathEffect(
                new float[]{UiFactory.dp(3f), UiFactory.dp(3f)}, 0));
        labelPaint.setTextSize(UiFactory.dp(10f));
        valuePaint.setTextSize(UiFactory.dp(9.5f));
        valuePaint.setTypeface(Typeface.MONOSPACE);
    }

    /**
     * Segment average row without a card tag, used by the single-card block.
     */
    private void drawRowPlain(Canvas canvas, CardSeries card, float top,
                              float left, float contentWidth,
                              long startTime, long endTime) {
        drawRowLabeled(canvas, card, top, left, contentWidth, startTime, endTime, null);
    }

    /** Row above the band with the per-segment metric averages. */
    private void drawRowLabeled(Canvas canvas, CardSeries card, float top,
                                float left, float contentWidth,
                                long startTime, long endTime, String tag) {
        // The row is 14 dp tall and ends at the same right edge as the chart area, since 72 dp
        // equals RIGHT_GUTTER.
        float rowHeight = UiFactory.dp(14f);
        float rowBottom = top + rowHeight;
        RectF background = new RectF(left, top, getWidth() - UiFactory.dp(72f), rowBottom);
        canvas.drawRect(background, cardPaint);

        // In compare mode the tag and a carrier-colored dot go in the left gutter so the two
        // cards' rows can be told apart.
        if (tag != null) {
            labelPaint.setColor(UiFactory.TEXT_PRIMARY);
            labelPaint.setTextSize(UiFactory.dp(9.5f));
            drawDot(canvas, card, UiFactory.dp(5f), rowBottom - UiFactory.dp(7.5f));
            canvas.drawText(tag, UiFactory.dp(11f), rowBottom - UiFactory.dp(4f), labelPaint);
        }

        // Splits the card's samples into per-operator segments; if there are none the row keeps
        // only its background.
        NetSegment.fillSegments(card.timestamps, card.size,
                card.labels, card.flags, segments);
        if (segments.isEmpty()) return;

        float right = getWidth() - UiFactory.dp(72f);
        float y = rowBottom - UiFactory.dp(3.5f);
        valuePaint.setTextSize(UiFactory.dp(9.5f));
        // Left limit for the next label: going from newest to oldest, a label is drawn only if it
        // ends at least 3 dp before the label placed after it.
        float nextLabelRight = Float.MAX_VALUE;

        // Newest segment first; older labels that would overlap are skipped.
        for (int i = segments.size() - 1; i >= 0; i--) {
            NetSegment segment = (NetSegment) segments.get(i);
            boolean isLast = i == segments.size() - 1;
            float startX = timeToX(segment.startMs, left, contentWidth, startTime, endTime);
            float endX = timeToX(segment.endMs, left, contentWidth, startTime, endTime);
            // Segments entirely outside the window are skipped; the rest are clipped to [left,
            // right] before the text is placed.
            if (endX <= left || startX >= right) continue;

            float clippedStart = Math.max(startX, left);
            float clippedEnd = Math.min(endX, right);
            String valueText = summaryText(card, segment, isLast);
            float valueWidth = valuePaint.measureText(valueText);
            // Centers the text in the visible part and pushes it back inside when it sticks out.
            // Example: span 100..160 with a 40 px label gives textLeft 110; an 80 px label starts
            // at 100 and runs past 160.
            float textLeft = (clippedStart + clippedEnd) / 2f - valueWidth / 2f;
            if (textLeft < clippedStart) textLeft = clippedStart;
            if (textLeft + valueWidth > clippedEnd) textLeft = Math.max(clippedStart, clippedEnd - valueWidth);
            float textRight = textLeft + valueWidth;

            // Skips an older label that would crowd the newer one on its right; the newest segment
            // is placed first, so its label is never dropped.
            if (textRight + UiFactory.dp(3f) > nextLabelRight) continue;
            nextLabelRight = textLeft - UiFactory.dp(3f);
            // Only the newest, still open segment uses its radio color; older ones use the
            // secondary text color.
            valuePaint.setColor(isLast
                    ? NetworkUtils.colorForFlag(segment.fiveG)
                    : UiFactory.TEXT_SECONDARY);
            canvas.drawText(valueText, textLeft, y, valuePaint);
        }
    }

    /**
     * Vertical grid lines with time labels at round multiples of the chosen tick interval.
     */
    private void drawTimeAxis(Canvas canvas, float left, float contentWidth,
                              long startTime, long endTime, int viewWidth) {
        float lineTop = UiFactory.dp(10f);

        long interval = pickTickInterval(timeWindow);
        // Rounds startTime up to the next multiple of interval. Example: startTime 12,345 with
        // interval 10,000 gives (22,344 / 10,000) * 10,000 = 20,000.
        long first = ((startTime + interval - 1) / interval) * interval;
        labelPaint.setTextSize(UiFactory.dp(9f));
        labelPaint.setColor(UiFactory.TEXT_SECONDARY);

        for (long t = first; t <= endTime; t += interval) {
            float x = timeToX(t, left, contentWidth, startTime, endTime);
            // Skips ticks that fall more than one pixel outside the content area.
            if (x < left - 1f || x > viewWidth - UiFactory.dp(RIGHT_GUTTER) + 1) continue;
            // Grid lines run from 10 dp down to 4 dp above the bottom of the view, so they cross
            // every block below the axis labels.
            canvas.drawLine(x, lineTop, x, getHeight() - UiFactory.dp(4f), gridPaint);
            String text = timeWindow <= 5 * 60_000L ? SHORT_TIME_FORMAT.format(new Date(t))
                    : LONG_TIME_FORMAT.format(new Date(t)).substring(0, 5);
            canvas.drawText(text, x + UiFactory.dp(2f), UiFactory.dp(8f), labelPaint);
        }
    }

    /**
     * Coverage band without a card tag, used by the single-card block.
     */
    private void drawBandPlain(Canvas canvas, CardSeries card, float top,
                               float left, float contentWidth,
                               long startTime, long endTime, int viewWidth,
                               float tail) {
        drawBandLabeled(canvas, card, top, left, contentWidth,
                startTime, endTime, viewWidth, tail, null);
    }

    /** Coverage band: a thin operator-colored stripe on top, operator name and share below it. */
    private void drawBandLabeled(Canvas canvas, CardSeries card, float top,
                                 float left, float contentWidth,
                                 long startTime, long endTime, int viewWidth,
                                 float tail, String tag) {
        float bandHeight = UiFactory.dp(30f);
        // tail is the right gutter width, so the band ends where the charts end.
        float right = viewWidth - tail;
        RectF bar = new RectF(left, top, right, top + bandHeight);
        canvas.drawRoundRect(bar, UiFactory.dp(4f), UiFactory.dp(4f), cardPaint);

        if (tag != null) {
            labelPaint.setColor(UiFactory.TEXT_PRIMARY);
            labelPaint.setTextSize(UiFactory.dp(9.5f));
            drawDot(canvas, card, UiFactory.dp(5f), top + UiFactory.dp(13.5f));
            canvas.drawText(tag, UiFactory.dp(11f),
                    top + UiFactory.dp(17f), labelPaint);
        }

        NetSegment.fillSegments(card.timestamps, card.size,
                card.labels, card.flags, segments);
        // With no segments the band only shows a placeholder text and draws no split lines or
        // labels.
        if (segments.isEmpty()) {
            labelPaint.setColor(UiFactory.TEXT_SECONDARY);
            labelPaint.setTextSize(UiFactory.dp(9.5f));
            canvas.drawText("还没有采样", left + UiFactory.dp(3f),
                    top + UiFactory.dp(14f), labelPaint);
            return;
        }

        // Dashed split line at the start of every segment after the first,
        // reaching up through the row above the band.
        for (int i = 1; i < segments.size(); i++) {
            NetSegment segment = (NetSegment) segments.get(i);
            float splitX = timeToX(segment.startMs, left, contentWidth, startTime, endTime);
            if (splitX < left || splitX > right) continue;
            // Starts 16 dp above the band, the 14 dp row height plus 2 dp, so the divider also
            // marks segment edges in the average row.
            canvas.drawLine(splitX, top - UiFactory.dp(14f) - UiFactory.dp(2f),
                    splitX, top + bandHeight,
                    dashedGridPaint);
        }

        // operatorBottom is the bottom of the 3 dp colored stripe; the operator name and share
        // lines sit 11 dp and 23 dp below it.
        float operatorBottom = top + UiFactory.dp(3f);
        float primaryY = operatorBottom + UiFactory.dp(11f);
        float secondaryY = operatorBottom + UiFactory.dp(23f);
        labelPaint.setTextSize(UiFactory.dp(9.5f));
        valuePaint.setTextSize(UiFactory.dp(9f));
        // Same newest-first overlap rule as the average row, with 4 dp padding inside the segment
        // and between labels.
        float nextLabelRight = Float.MAX_VALUE;

        for (int i = segments.size() - 1; i >= 0; i--) {
            NetSegment segment = (NetSegment) segments.get(i);
            boolean isLast = i == segments.size() - 1;
            float startX = timeToX(segment.startMs, left, contentWidth, startTime, endTime);
            float endX = timeToX(segment.endMs, left, contentWidth, startTime, endTime);
            if (endX <= left || startX >= right) continue;

            float clippedStart = Math.max(startX, left);
            float clippedEnd = Math.min(endX, right);
            barPaint.setColor(NetworkUtils.colorForFlag(segment.fiveG));
            barPaint.setAlpha(230);
            RectF topBar = new RectF(clippedStart, top,
                    Math.max(clippedStart + UiFactory.dp(1f), clippedEnd), operatorBottom);
            canvas.drawRect(topBar, barPaint);
            // The newest segment's band area gets the separator overlay on top of the card
            // background.
            if (isLast) {
                canvas.drawRect(new RectF(clippedStart, operatorBottom, clippedEnd, top + bandHeight),
                        separatorPaint);
            }
            // Segments without a label keep their stripe but get no text and do not block older
            // labels.
            if (segment.label == null || segment.label.isEmpty()) continue;

            String operator = segment.label;
            String duration = "占 " + segment.durationText();
            labelPaint.setColor(NetworkUtils.colorForFlag(segment.fiveG));
            labelPaint.setFakeBoldText(isLast);
            valuePaint.setColor(isLast ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);
            // Text is placed by the wider of the two lines so the operator name and the share line
            // stay left aligned with each other.
            float maxWidth = Math.max(labelPaint.measureText(operator), valuePaint.measureText(duration));
            float padding = UiFactory.dp(4f);
            float textLeft = (clippedStart + clippedEnd) / 2f - maxWidth / 2f;
            if (textLeft < clippedStart + padding) textLeft = clippedStart + padding;
            if (textLeft + maxWidth > clippedEnd - padding) {
                textLeft = Math.max(clippedStart + padding, clippedEnd - padding - maxWidth);
            }
            if (textLeft + maxWidth + padding > nextLabelRight) continue;
            nextLabelRight = textLeft - padding;
            canvas.drawText(operator, textLeft, primaryY, labelPaint);
            canvas.drawText(duration, textLeft, secondaryY, valuePaint);
        }
        // Resets the bold flag set for the newest label, because labelPaint is shared with later
        // helpers.
        labelPaint.setFakeBoldText(false);
    }

    /** One card: title, 4G/5G legend, segment row, coverage band, then RSRP/SINR charts. */
    private float drawCard(Canvas canvas, CardSeries card, float top,
                           float left, float tail, float contentWidth,
                           long startTime, long endTime, int viewWidth) {
        labelPaint.setColor(UiFactory.TEXT_PRIMARY);
        labelPaint.setTextSize(UiFactory.dp(11f));
        labelPaint.setFakeBoldText(true);
        canvas.drawText(card.subtitle + "　" + card.title,
                UiFactory.dp(2f), top + UiFactory.dp(11f), labelPaint);
        labelPaint.setFakeBoldText(false);

        labelPaint.setColor(NetworkUtils.getPrimaryColor());
        labelPaint.setTextSize(UiFactory.dp(9f));
        // The legend starts 72 dp to the left of the right gutter.
        float lx = viewWidth - UiFactory.dp(RIGHT_GUTTER) - UiFactory.dp(72f);
        canvas.drawText("■ 4G", lx, top + UiFactory.dp(11f), labelPaint);
        labelPaint.setColor(NetworkUtils.getSecondaryColor());
        canvas.drawText("■ 5G", lx + UiFactory.dp(32f), top + UiFactory.dp(11f), labelPaint);

        // Vertical order: title, 15 dp down the average row (14 dp), the band (30 dp) plus 3 dp,
        // then each visible chart takes 45 dp plus 3 dp.
        float y = top + UiFactory.dp(15f);
        drawRowPlain(canvas, card, y, left, contentWidth, startTime, endTime);
        y += UiFactory.dp(14f);
        drawBandPlain(canvas, card, y, left, contentWidth, startTime, endTime, viewWidth, tail);
        y += UiFactory.dp(30f) + UiFactory.dp(3f);
        if (showRsrp) {
            // The last argument selects RSRP (true) or SINR (false) for the chart.
            drawSingleChart(canvas, card, y, left, tail, contentWidth, startTime, endTime, true);
            y += UiFactory.dp(CHART_HEIGHT) + UiFactory.dp(ROW_SPACING);
        }
        if (showSinr) {
            drawSingleChart(canvas, card, y, left, tail, contentWidth, startTime, endTime, false);
            y += UiFactory.dp(CHART_HEIGHT) + UiFactory.dp(ROW_SPACING);
        }
        return y;
    }

    /** Compare layout: shared title, per-card segment rows and bands, then the metric charts. */
    private void drawCompare(Canvas canvas, float top, float left, float rightGutter,
                             float contentWidth, long startTime, long endTime, int viewWidth) {
        labelPaint.setColor(UiFactory.TEXT_PRIMARY);
        labelPaint.setTextSize(UiFactory.dp(11f));
        labelPaint.setFakeBoldText(true);
        canvas.drawText("同窗对比（颜色＝运营商，虚线＝卡2）",
                UiFactory.dp(2f), top + UiFactory.dp(11f), labelPaint);
        labelPaint.setFakeBoldText(false);

        labelPaint.setTextSize(UiFactory.dp(9f));
        labelPaint.setColor(UiFactory.TEXT_PRIMARY);
        // Legend markers: a circle for 4G and a triangle for 5G, matching the markers drawn on
        // chart lines, in the legend text colour.
        dotPaint.setColor(UiFactory.TEXT_PRIMARY);
        float lx = viewWidth - UiFactory.dp(RIGHT_GUTTER) - UiFactory.dp(72f);
        drawMarker(canvas, lx + UiFactory.dp(3f), top + UiFactory.dp(7.5f),
                false, UiFactory.dp(2.2f));
        canvas.drawText("4G", lx + UiFactory.dp(8f),
                top + UiFactory.dp(11f), labelPaint);
        drawMarker(canvas, lx + UiFactory.dp(40f), top + UiFactory.dp(7.5f),
                true, UiFactory.dp(2.6f));
        canvas.drawText("5G", lx + UiFactory.dp(45f),
                top + UiFactory.dp(11f), labelPaint);

        float y = top + UiFactory.dp(15f);
        // Every card gets its own average row and band, tagged with its number; the charts below
        // only use the first two cards.
        for (int i = 0; i < cards.length; i++) {
            String tag = "卡" + (i + 1);
            drawRowLabeled(canvas, cards[i], y, left, contentWidth, startTime, endTime, tag);
            y += UiFactory.dp(14f);
            drawBandLabeled(canvas, cards[i], y, left, contentWidth,
                    startTime, endTime, viewWidth, rightGutter, tag);
            y += UiFactory.dp(30f);
        }
        y += UiFactory.dp(3f);

        // Shared axis puts both radios in one chart per metric; otherwise each metric gets a 4G
        // chart followed by a 5G chart.
        if (showRsrp) {
            if (sharedAxis) {
                drawSharedChart(canvas, y, left, rightGutter, contentWidth,
                        startTime, endTime, true);
                y += UiFactory.dp(CHART_HEIGHT) + UiFactory.dp(ROW_SPACING);
            } else {
                drawSplitChart(canvas, y, left, rightGutter, contentWidth,
                        startTime, endTime, true, true);
                y += UiFactory.dp(CHART_HEIGHT) + UiFactory.dp(ROW_SPACING);
                drawSplitChart(canvas, y, left, rightGutter, contentWidth,
                        startTime, endTime, true, false);
                y += UiFactory.dp(CHART_HEIGHT) + UiFactory.dp(ROW_SPACING);
            }
        }
        if (showSinr) {
            if (sharedAxis) {
                drawSharedChart(canvas, y, left, rightGutter, contentWidth,
                        startTime, endTime, false);
            } else {
                drawSplitChart(canvas, y, left, rightGutter, contentWidth,
                        startTime, endTime, false, true);
                // The SINR 5G chart is drawn one chart height plus spacing below the SINR 4G
                // chart.
                drawSplitChart(canvas, y + (UiFactory.dp(CHART_HEIGHT) + UiFactory.dp(ROW_SPACING)),
                        left, rightGutter, contentWidth, startTime, endTime, false, false);
            }
        }
    }

    /**
     * Placeholder for when no panel is enabled, there are no cards, or no card has samples; uses
     * hintText when it is not empty.
     */
    private void drawEmpty(Canvas canvas, int width, int height) {
        RectF empty = new RectF(0f, 0f, width, height);
        canvas.drawRoundRect(empty, UiFactory.dp(6), UiFactory.dp(6), cardPaint);
        labelPaint.setColor(UiFactory.WARN);
        labelPaint.setTextSize(UiFactory.dp(10));
        canvas.drawText("没有可比对的数据", UiFactory.dp(10), UiFactory.dp(17), labelPaint);
        labelPaint.setColor(UiFactory.TEXT_SECONDARY);
        canvas.drawText(hintText == null || hintText.isEmpty()
                ? "点上方 RSRP / SINR 选择要比的参数" : hintText,
                UiFactory.dp(10), UiFactory.dp(33), labelPaint);
    }

    /** One metric chart for a single card, with its 4G and 5G lines. */
    private void drawSingleChart(Canvas canvas, CardSeries card, float top,
                                 float left, float tail, float contentWidth,
                                 long startTime, long endTime, boolean rsrp) {
        int width = getWidth();
        float bottom = top + UiFactory.dp(CHART_HEIGHT);
        float min = rsrp ? rsrpMin : sinrMin;
        float max = rsrp ? rsrpMax : sinrMax;
        // Keeps the span at least 1 so valueToY never divides by zero.
        if (max - min < 1f) max = min + 1f;

        canvas.drawRoundRect(new RectF(0f, top, width, bottom),
                UiFactory.dp(6), UiFactory.dp(6), panelPaint);

        float chartTop = top + UiFactory.dp(4f);
        float chartBottom = bottom - UiFactory.dp(4f);
        // Three horizontal grid lines: top, middle and bottom of the plot area.
        for (int i = 0; i <= 2; i++) {
            float y = chartTop + (chartBottom - chartTop) * i / 2f;
            canvas.drawLine(left, y, width - tail, y, gridPaint);
        }

        labelPaint.setColor(UiFactory.TEXT_SECONDARY);
        labelPaint.setTextSize(UiFactory.dp(9.5f));
        float centerY = top + UiFactory.dp(CHART_HEIGHT) / 2f;
        float labelY = centerY - UiFactory.dp(7);
        canvas.drawText(rsrp ? "RSRP" : "SINR",
                UiFactory.dp(2f), labelY, labelPaint);
        // Left gutter: metric name, then the axis maximum and minimum rounded to integers.
        canvas.drawText(String.valueOf(Math.round(max)), UiFactory.dp(2f),
                UiFactory.dp(11) + labelY, labelPaint);
        canvas.drawText(String.valueOf(Math.round(min)), UiFactory.dp(2f),
                labelY + UiFactory.dp(21), labelPaint);

        float[] line4g = rsrp ? card.rssiValues : card.sinrValues;
        float[] line5g = rsrp ? card.rsrpValues : card.rsrqValues;
        valuePaint.setTextSize(UiFactory.dp(9.5f));
        float valueY = centerY - UiFactory.dp(4f);
        valuePaint.setColor(NetworkUtils.getPrimaryColor());
        // Right gutter shows the current 4G and 5G values; SINR is passed oneDecimal true, RSRP is
        // rounded.
        canvas.drawText("4G " + valueText(card, line4g, COL_4G, !rsrp),
                width - tail + UiFactory.dp(3f), valueY, valuePaint);
        valuePaint.setColor(NetworkUtils.getSecondaryColor());
        canvas.drawText("5G " + valueText(card, line5g, COL_5G, !rsrp),
                width - tail + UiFactory.dp(3f), valueY + UiFactory.dp(11f), valuePaint);

        // When neither column has a valid value, a warning text replaces the lines, and the method
        // returns before any line is drawn.
        if (!CardSeries.hasValidFloat(line4g, card.size)
                && !CardSeries.hasValidFloat(line5g, card.size)) {
            labelPaint.setColor(UiFactory.WARN);
            labelPaint.setTextSize(UiFactory.dp(9.5f));
            canvas.drawText(emptyMessage(card, !rsrp),
                    left + UiFactory.dp(2f),
                    (chartTop + chartBottom) / 2f + UiFactory.dp(3.5f), labelPaint);
            labelPaint.setColor(UiFactory.TEXT_SECONDARY);
            return;
        }

        drawSeriesLine(canvas, card, line4g, NetworkUtils.getPrimaryColor(),
                min, max, left, tail, contentWidth, chartTop, chartBottom,
                startTime, endTime, false, false);
        drawSeriesLine(canvas, card, line5g, NetworkUtils.getSecondaryColor(),
                min, max, left, tail, contentWidth, chartTop, chartBottom,
                startTime, endTime, false, false);
    }

    /** One metric and one radio (4G on top, 5G below), with a line per card. */
    private void drawSplitChart(Canvas canvas, float top, float left, float tail,
                                float contentWidth, long startTime, long endTime,
                                boolean rsrp, boolean isTop) {
        int width = getWidth();
        float bottom = top + UiFactory.dp(CHART_HEIGHT);
        float min = rsrp ? rsrpMin : sinrMin;
        float max = rsrp ? rsrpMax : sinrMax;
        if (max - min < 1f) max = min + 1f;

        RectF card = new RectF(0f, top, width, bottom);
        canvas.drawRoundRect(card, UiFactory.dp(6), UiFactory.dp(6), panelPaint);

        float chartTop = top + UiFactory.dp(4f);
        float chartBottom = bottom - UiFactory.dp(4f);
        for (int i = 0; i <= 2; i++) {
            float y = chartTop + (chartBottom - chartTop) * i / 2f;
            canvas.drawLine(left, y, width - tail, y, gridPaint);
        }

        labelPaint.setColor(UiFactory.TEXT_SECONDARY);
        labelPaint.setTextSize(UiFactory.dp(9.5f));
        float centerY = top + UiFactory.dp(CHART_HEIGHT) / 2f;
        float labelY = centerY - UiFactory.dp(7);
        canvas.drawText((rsrp ? "RSRP" : "SINR") + "·" + (isTop ? "4G" : "5G"),
                UiFactory.dp(2f), labelY, labelPaint);
        canvas.drawText(String.valueOf(Math.round(max)), UiFactory.dp(2f),
                UiFactory.dp(11) + labelY, labelPaint);
        canvas.drawText(String.valueOf(Math.round(min)), UiFactory.dp(2f),
                labelY + UiFactory.dp(21), labelPaint);

        // Right-aligned axis values at top, middle and bottom; the alignment is set back to LEFT
        // afterwards because valuePaint is shared.
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTextSize(UiFactory.dp(9f));
        valuePaint.setColor(UiFactory.TEXT_SECONDARY);
        float rightEdge = width - tail - UiFactory.dp(4f);
        canvas.drawText(String.valueOf(Math.round(max)), rightEdge, chartTop + UiFactory.dp(3.5f), valuePaint);
        canvas.drawText(String.valueOf(Math.round((max + min) / 2f)), rightEdge,
                (chartTop + chartBottom) / 2f + UiFactory.dp(3.5f), valuePaint);
        canvas.drawText(String.valueOf(Math.round(min)), rightEdge, chartBottom + UiFactory.dp(3.5f), valuePaint);
        valuePaint.setTextAlign(Paint.Align.LEFT);

        valuePaint.setTextSize(UiFactory.dp(9f));
        // When both cards are on the same carrier, the carrier name cannot tell them apart.
        int firstCarrier = ActiveSession.carrierOf(cards[0].title);
        int secondCarrier = cards.length > 1 ? ActiveSession.carrierOf(cards[1].title) : -1;
        // carrierOf returning 0 never counts as a match, and a single card compares against -1, so
        // sameCarrier needs two cards on one known carrier.
        boolean sameCarrier = firstCarrier != 0 && firstCarrier == secondCarrier;
        // Centers two 11 dp legend lines vertically in the chart.
        float valueY = top + (UiFactory.dp(CHART_HEIGHT) - UiFactory.dp(22f)) / 2f;
        for (int i = 0; i < cards.length && i < 2; i++) {
            CardSeries cell = cards[i];
            int color = NetworkUtils.colorForLevel(ActiveSession.carrierOf(cell.title));
            String name = ActiveSession.carrierName(ActiveSession.carrierOf(cell.title));
            // Falls back to the card number when both cards are on the same carrier or the carrier
            // has no name.
            String label = sameCarrier || name.isEmpty() ? "卡" + (i + 1) : name + (isTop ? "4G" : "5G");
            float[] values = rsrp ? (isTop ? cell.rssiValues : cell.rsrpValues)
                    : (isTop ? cell.sinrValues : cell.rsrqValues);
            dotPaint.setColor(color);
            drawMarker(canvas, width - tail + UiFactory.dp(6f),
                    valueY - UiFactory.dp(3f), !isTop, UiFactory.dp(1.9f));
            valuePaint.setColor(color);
            canvas.drawText(label + " " + valueText(cell, values, isTop ? COL_4G : COL_5G, !rsrp),
                    width - tail + UiFactory.dp(11f), valueY, valuePaint);
            valueY += UiFactory.dp(11f);
        }

        // Without values for this radio, show why instead of an empty chart.
        boolean hasCurrent = false;
        boolean hasOther = false;
        // hasCurrent checks this radio's column and hasOther the other radio's column, across all
        // cards.
        for (int i = 0; i < cards.length; i++) {
            CardSeries cell = cards[i];
            float[] current = rsrp ? (isTop ? cell.rssiValues : cell.rsrpValues)
                    : (isTop ? cell.sinrValues : cell.rsrqValues);
            float[] other = rsrp ? (isTop ? cell.rsrpValues : cell.rssiValues)
                    : (isTop ? cell.rsrqValues : cell.sinrValues);
            hasCurrent |= CardSeries.hasValidFloat(current, cell.size);
            hasOther |= CardSeries.hasValidFloat(other, cell.size);
        }
        if (!hasCurrent) {
            labelPaint.setColor(UiFactory.WARN);
            labelPaint.setTextSize(UiFactory.dp(9.5f));
            // When only the other radio has data, a radio-specific text is shown; when neither has
            // data, the first card's empty message is shown.
            canvas.drawText(hasOther ? "窗口内无该制式数据"
                            : emptyMessage(cards[0], !rsrp),
                    left + UiFactory.dp(2f),
                    (chartTop + chartBottom) / 2f + UiFactory.dp(3.5f), labelPaint);
            labelPaint.setColor(UiFactory.TEXT_SECONDARY);
            return;
        }

        for (int i = 0; i < cards.length && i < 2; i++) {
            // The first card is drawn solid and the second dashed, both in their carrier color; 5G
            // uses triangle markers.
            boolean main = i == 0;
            boolean dashed = !main;
            int color = NetworkUtils.colorForLevel(ActiveSession.carrierOf(cards[i].title));
            float[] values = rsrp ? (isTop ? cards[i].rssiValues : cards[i].rsrpValues)
                    : (isTop ? cards[i].sinrValues : cards[i].rsrqValues);
            drawSeriesLine(canvas, cards[i], values, color, min, max, left, tail,
                    contentWidth, chartTop, chartBottom, startTime, endTime, dashed, !isTop);
            drawSeriesDots(canvas, cards[i], values, !isTop, color, min, max,
                    left, tail, contentWidth, chartTop, chartBottom, startTime, endTime);
        }
    }

    /** One metric, both radios and up to two cards on a shared axis: color = carrier, dashed = second card, triangle = 5G. */
    private void drawSharedChart(Canvas canvas, float top, float left, float tail,
                                 float contentWidth, long startTime, long endTime,
                                 boolean rsrp) {
        int width = getWidth();
        float bottom = top + UiFactory.dp(CHART_HEIGHT);
        float min = rsrp ? rsrpMin : sinrMin;
        float max = rsrp ? rsrpMax : sinrMax;
        if (max - min < 1f) max = min + 1f;

        RectF card = new RectF(0f, top, width, bottom);
        canvas.drawRoundRect(card, UiFactory.dp(6), UiFactory.dp(6), panelPaint);

        float chartTop = top + UiFactory.dp(4f);
        float chartBottom = bottom - UiFactory.dp(4f);
        for (int i = 0; i <= 2; i++) {
            float y = chartTop + (chartBottom - chartTop) * i / 2f;
            canvas.drawLine(left, y, width - tail, y, gridPaint);
        }

        labelPaint.setColor(UiFactory.TEXT_SECONDARY);
        labelPaint.setTextSize(UiFactory.dp(9.5f));
        float centerY = top + UiFactory.dp(CHART_HEIGHT) / 2f;
        float labelY = centerY - UiFactory.dp(7);
        canvas.drawText(rsrp ? "RSRP" : "SINR",
                UiFactory.dp(2f), labelY, labelPaint);
        canvas.drawText(String.valueOf(Math.round(max)), UiFactory.dp(2f),
                UiFactory.dp(11) + labelY, labelPaint);
        canvas.drawText(String.valueOf(Math.round(min)), UiFactory.dp(2f),
                labelY + UiFactory.dp(21), labelPaint);

        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTextSize(UiFactory.dp(9f));
        valuePaint.setColor(UiFactory.TEXT_SECONDARY);
        float rightEdge = width - tail - UiFactory.dp(4f);
        canvas.drawText(String.valueOf(Math.round(max)), rightEdge, chartTop + UiFactory.dp(3.5f), valuePaint);
        canvas.drawText(String.valueOf(Math.round((max + min) / 2f)), rightEdge,
                (chartTop + chartBottom) / 2f + UiFactory.dp(3.5f), valuePaint);
        canvas.drawText(String.valueOf(Math.round(min)), rightEdge, chartBottom + UiFactory.dp(3.5f), valuePaint);
        valuePaint.setTextAlign(Paint.Align.LEFT);

        valuePaint.setTextSize(UiFactory.dp(9f));
        // When both cards are on the same carrier, the carrier name cannot tell them apart.
        int firstCarrier = ActiveSession.carrierOf(cards[0].title);
        int secondCarrier = cards.length > 1 ? ActiveSession.carrierOf(cards[1].title) : -1;
        boolean sameCarrier = firstCarrier != 0 && firstCarrier == secondCarrier;
        float valueY = top + UiFactory.dp(5f);
        // Legend rows: all 4G rows first, then all 5G rows, 10.5 dp apart, giving up to four rows.
        for (int radio = 0; radio < 2; radio++) {
            boolean is5G = radio == 1;
            for (int i = 0; i < cards.length && i < 2; i++) {
                CardSeries cell = cards[i];
                int color = NetworkUtils.colorForLevel(ActiveSession.carrierOf(cell.title));
                String name = ActiveSession.carrierName(ActiveSession.carrierOf(cell.title));
                String label = sameCarrier || name.isEmpty() ? "卡" + (i + 1) : name + (is5G ? "5G" : "4G");
                float[] values = rsrp ? (is5G ? cell.rsrpValues : cell.rssiValues)
                        : (is5G ? cell.rsrqValues : cell.sinrValues);
                dotPaint.setColor(color);
                drawMarker(canvas, width - tail + UiFactory.dp(6f),
                        valueY - UiFactory.dp(3f), is5G, UiFactory.dp(1.9f));
                valuePaint.setColor(color);
                canvas.drawText(label + " " + valueText(cell, values, is5G ? COL_5G : COL_4G, !rsrp),
                        width - tail + UiFactory.dp(11f), valueY, valuePaint);
                valueY += UiFactory.dp(10.5f);
            }
        }

        // As soon as any card has data, draw all lines once and stop.
        for (int i = 0; i < cards.length; i++) {
            CardSeries cell = cards[i];
            float[] line4g = rsrp ? cell.rssiValues : cell.sinrValues;
            float[] line5g = rsrp ? cell.rsrpValues : cell.rsrqValues;
            if (!CardSeries.hasValidFloat(line4g, cell.size)
                    && !CardSeries.hasValidFloat(line5g, cell.size)) {
                continue;
            }
            for (int c = 0; c < cards.length && c < 2; c++) {
                CardSeries current = cards[c];
                boolean dashed = c > 0;
                int color = NetworkUtils.colorForLevel(ActiveSession.carrierOf(current.title));
                drawSeriesLine(canvas, current, rsrp ? current.rssiValues : current.sinrValues,
                        color, min, max, left, tail, contentWidth, chartTop, chartBottom,
                        startTime, endTime, dashed, false);
                drawSeriesLine(canvas, current, rsrp ? current.rsrpValues : current.rsrqValues,
                        color, min, max, left, tail, contentWidth, chartTop, chartBottom,
                        startTime, endTime, dashed, true);
                drawSeriesDots(canvas, current, rsrp ? current.rssiValues : current.sinrValues,
                        false, color, min, max, left, tail, contentWidth, chartTop, chartBottom,
                        startTime, endTime);
                drawSeriesDots(canvas, current, rsrp ? current.rsrpValues : current.rsrqValues,
                        true, color, min, max, left, tail, contentWidth, chartTop, chartBottom,
                        startTime, endTime);
            }
            return;
        }
        // Reached only when no card has a value in either column.
        labelPaint.setColor(UiFactory.WARN);
        labelPaint.setTextSize(UiFactory.dp(9.5f));
        canvas.drawText(emptyMessage(cards[0], !rsrp),
                left + UiFactory.dp(2f),
                (chartTop + chartBottom) / 2f + UiFactory.dp(3.5f), labelPaint);
        labelPaint.setColor(UiFactory.TEXT_SECONDARY);
    }

    /**
     * Column ids passed to CardSeries.hasFlag in valueText.
     */
    private static final int COL_4G = 1;
    private static final int COL_5G = 2;

    /**
     * Builds one polyline from the samples that are inside the window and have a value, then marks
     * the last plotted point.
     */
    private void drawSeriesLine(Canvas canvas, CardSeries card, float[] values,
                                int color, float min, float max,
                                float left, float tail, float contentWidth,
                                float top, float bottom,
                                long startTime, long endTime,
                                boolean dashed, boolean fiveG) {
        // A missing column draws nothing, not even the end marker.
        if (values == null) return;
        Paint paint = dashed ? dashedLinePaint : solidLinePaint;
        paint.setColor(color);

        linePath.reset();
        float lastX = Float.NaN;
        float lastY = Float.NaN;
        boolean moved = false;
        for (int i = 0; i < card.size; i++) {
            float value = values[i];
            float x = timeToX(card.timestamps[i], left, contentWidth, startTime, endTime);
            // A NaN value or a point outside the horizontal range clears moved, so the next valid
            // point starts a new subpath with moveTo and gaps are not bridged. Example: values
            // -100, NaN, -95, -96 give a lone point, then a line from -95 to -96.
            if (Float.isNaN(value) || x < left || x > getWidth() - tail) {
                moved = false;
                continue;
            }
            // Values outside [min, max] are clamped to the plot edge by valueToY.
            float y = valueToY(value, min, max, top, bottom);
            if (!moved) {
                linePath.moveTo(x, y);
                moved = true;
            } else {
                linePath.lineTo(x, y);
            }
            lastX = x;
            lastY = y;
        }
        canvas.drawPath(linePath, paint);
        // lastX stays NaN when no point was plotted, so no end marker is drawn then.
        if (!Float.isNaN(lastX)) {
            dotPaint.setColor(color);
            drawMarker(canvas, lastX, lastY, fiveG, UiFactory.dp(2.4f));
        }
    }

    /**
     * Draws sparse markers along a series so circle (4G) and triangle (5G) lines can be told
     * apart.
     */
    private void drawSeriesDots(Canvas canvas, CardSeries card, float[] values,
                                boolean fiveG, int color, float min, float max,
                                float left, float tail, float contentWidth,
                                float top, float bottom,
                                long startTime, long endTime) {
        // Cards with fewer than 4 samples get no markers.
        if (values == null || card.size < 4) return;
        float right = getWidth() - tail;
        // About ten markers per series: 100 samples give step 11, so indices 0, 11, ..., 99 get
        // markers.
        int step = Math.max(1, card.size / 9);
        dotPaint.setColor(color);
        for (int i = 0; i < card.size; i += step) {
            float value = values[i];
            if (Float.isNaN(value)) continue;
            float x = timeToX(card.timestamps[i], left, contentWidth, startTime, endTime);
            if (x < left || x > right) continue;
            drawMarker(canvas, x, valueToY(value, min, max, top, bottom),
                    fiveG, UiFactory.dp(1.9f));
        }
    }

    /**
     * Oldest first sample across cards; 0 means no card has samples, and 0 is also the start value
     * the loop compares against.
     */
    private long earliestTime() {
        long min = 0;
        for (int i = 0; i < cards.length; i++) {
            CardSeries card = cards[i];
            if (card.size > 0 && (min == 0 || card.timestamps[0] < min)) {
                min = card.timestamps[0];
            }
        }
        return min;
    }

    /** Widens the axis range when data leaves it, and narrows it when the data fills less than about a third of it. */
    private void updateRange(boolean rsrp, long startTime, long endTime) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int c = 0; c < cards.length; c++) {
            CardSeries card = cards[c];
            float[] range = findRange(rsrp ? card.rssiValues : card.sinrValues,
                    rsrp ? card.rsrpValues : card.rsrqValues,
                    card, startTime, endTime);
            min = Math.min(min, range[0]);
            max = Math.max(max, range[1]);
        }
        // findRange returns {MAX, -MAX} when a card has no values in the window, so min > max
        // means no data, and the old range is kept.
        if (min > max) return;

        float referenceMin = rsrp ? rsrpMin : sinrMin;
        float referenceMax = rsrp ? rsrpMax : sinrMax;
        if (min >= referenceMin && max <= referenceMax
                && max - min >= (referenceMax - referenceMin) * 0.34f) {
            return;
        }

        // RSRP bounds snap to multiples of 5 with at least a 20 wide span, SINR to whole numbers
        // with at least 8.
        float step = rsrp ? 5f : 1f;
        float minimumSpan = rsrp ? 20f : 8f;
        float span = Math.max(max - min, minimumSpan);
        float padding = span * 0.12f;
        float paddedMin = (float) Math.floor((min - padding) / step) * step;
        float paddedMax = (float) Math.ceil((max + padding) / step) * step;
        // Recenters to the minimum span. Example for SINR: data 5..6 gives padding 0.96 and bounds
        // 4..7, only 3 wide, so the center 5.5 gives 1.5..9.5.
        if (paddedMax - paddedMin < minimumSpan) {
            float center = (paddedMax + paddedMin) / 2f;
            paddedMin = center - minimumSpan / 2f;
            paddedMax = center + minimumSpan / 2f;
        }
        if (rsrp) {
            rsrpMin = paddedMin;
            rsrpMax = paddedMax;
        } else {
            sinrMin = paddedMin;
            sinrMax = paddedMax;
        }
    }

    /**
     * Number of metric panels per chart group: 0, 1 or 2.
     */
    private int visiblePanelCount() {
        int count = 0;
        if (showRsrp) count++;
        if (showSinr) count++;
        return count;
    }

    /**
     * Chooses the warning shown in an empty chart: a prompt when the metric's panel is off; for
     * SINR, one text when the card is null or not valid and another otherwise; for RSRP, one text.
     */
    private String emptyMessage(CardSeries card, boolean sinr) {
        if (sinr) {
            if (!showSinr) return "未开启 SINR 打点 → 点上方「SINR 曲线」";
            if (card == null || !card.valid) return "本卡在这段时间里没有上报过 SINR（不是 0，是没测到）";
            return "本机不提供 SINR —— 该卡这条通道一直只报 0，判为摆设字段";
        }
        if (!showRsrp) return "未开启 RSRP 打点 → 点上方「RSRP 曲线」";
        return "本卡在这段时间里没有上报过 RSRP（不是差，是没测到）";
    }

    /** Average of one metric inside a segment; the newest segment is open-ended. */
    private static double segmentAverage(CardSeries card, NetSegment segment,
                                         boolean sinr, boolean openEnded) {
        float[] values;
        if (sinr) {
            values = segment.fiveG ? card.rsrqValues : card.sinrValues;
        } else {
            values = segment.fiveG ? card.rsrpValues : card.rssiValues;
        }
        if (values == null) return Double.NaN;
        // The newest segment also counts samples after its endMs.
        long end = openEnded ? Long.MAX_VALUE : segment.endMs;
        double sum = 0.0;
        int count = 0;
        for (int i = 0; i < card.size; i++) {
            long time = card.timestamps[i];
            if (time < segment.startMs) continue;
            // Breaks at the first sample past the end, so timestamps must be ascending. Example:
            // samples at 0, 1000, 2000 with -100, NaN, -90 in [0, 3000) give -95.
            if (time >= end) break;
            float value = values[i];
            if (Float.isNaN(value)) continue;
            sum += value;
            count++;
        }
        return count != 0 ? sum / count : Double.NaN;
    }

    /**
     * Text of a segment's averages: rounded RSRP, one-decimal SINR, joined by " · ", or a dash
     * when neither panel is on.
     */
    private String summaryText(CardSeries card, NetSegment segment, boolean isLast) {
        StringBuilder builder = new StringBuilder();
        if (showRsrp) {
            builder.append(formatValue(segmentAverage(card, segment, false, isLast)));
        }
        if (showSinr) {
            if (builder.length() > 0) builder.append(" · ");
            builder.append(formatOneDecimal(segmentAverage(card, segment, true, isLast)));
        }
        return builder.length() == 0 ? "—" : builder.toString();
    }

    /**
     * Returns a dash unless the card has the column flag and valueAt gives a non-NaN value.
     */
    private static String valueText(CardSeries card, float[] values, int column, boolean oneDecimal) {
        if (card == null || !CardSeries.hasFlag(card.flags, card.size, column)) return "—";
        float value = CardSeries.valueAt(values, card.size);
        if (Float.isNaN(value)) return "—";
        return oneDecimal ? String.format(Locale.US, "%.1f", value)
                : String.valueOf(Math.round(value));
    }

    /**
     * Min and max of both columns for samples with startTime <= time <= endTime; stops at the
     * first later sample, relying on ascending timestamps.
     */
    private float[] findRange(float[] rsrpCol, float[] rsrqCol, CardSeries card,
                              long startTime, long endTime) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        float[][] columns = {rsrpCol, rsrqCol};
        for (float[] column : columns) {
            if (column == null) continue;
            for (int i = 0; i < card.size; i++) {
                long time = card.timestamps[i];
                if (time < startTime) continue;
                if (time > endTime) break;
                float value = column[i];
                if (Float.isNaN(value)) continue;
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        return new float[]{min, max};
    }

    private float timeToX(long time, float left, float contentWidth,
                          long startTime, long endTime) {
        // An empty or reversed window maps every time to the left edge.
        if (endTime <= startTime) return left;
        // Linear map of the window onto the content width. Example: a 60 s window, 300 px width
        // and a time 15 s after startTime give ratio 0.25, so left + 75.
        double ratio = (double) (time - startTime) / (endTime - startTime);
        return (float) (left + contentWidth * ratio);
    }

    private float valueToY(float value, float min, float max, float top, float bottom) {
        // Callers keep max - min at least 1; the ratio is clamped to [0, 1], so out-of-range
        // values sit on the top or bottom edge.
        float ratio = (value - min) / (max - min);
        if (ratio < 0f) ratio = 0f;
        if (ratio > 1f) ratio = 1f;
        return bottom - ratio * (bottom - top);
    }

    /**
     * Small dot in the card's carrier color, used beside the card tag in the gutter.
     */
    private void drawDot(Canvas canvas, CardSeries card, float x, float y) {
        dotPaint.setColor(NetworkUtils.colorForLevel(ActiveSession.carrierOf(card.title)));
        canvas.drawCircle(x, y, UiFactory.dp(2.1f), dotPaint);
    }

    /**
     * Draws a circle, or a triangle with the given circumradius scaled by 1.3, centered on (x, y);
     * the color comes from dotPaint as set by the caller.
     */
    private void drawMarker(Canvas canvas, float x, float y, boolean triangle,
                            float radius) {
        if (!triangle) {
            canvas.drawCircle(x, y, radius, dotPaint);
            return;
        }
        float half = radius * 1.3f;
        trianglePath.reset();
        trianglePath.moveTo(x, y - half);
        // 0.866 and 0.5 are cos 30° and sin 30°, placing the two lower corners of an equilateral
        // triangle.
        trianglePath.lineTo(x - half * 0.866f, y + half * 0.5f);
        trianglePath.lineTo(x + half * 0.866f, y + half * 0.5f);
        trianglePath.close();
        canvas.drawPath(trianglePath, dotPaint);
    }

    /**
     * Smallest interval from the list that gives at most 8 ticks. Example: 60,000 ms gives 12
     * ticks at 5 s and 6 at 10 s, so 10 s; 600,000 ms gives 120,000 ms.
     */
    private static long pickTickInterval(long windowMs) {
        long[] options = {5_000L, 10_000L, 15_000L, 30_000L, 60_000L, 120_000L, 300_000L};
        for (int i = 0; i < options.length; i++) {
            long count = windowMs / options[i];
            if (count <= 8L) return options[i];
        }
        // Windows longer than 40 minutes also get 5-minute ticks, and then more than 8 ticks.
        return 300_000L;
    }

    private static String formatValue(double value) {
        if (Double.isNaN(value)) return "—";
        return String.valueOf(Math.round(value));
    }

    private static String formatOneDecimal(double value) {
        if (Double.isNaN(value)) return "—";
        return String.format(Locale.US, "%.1f", value);
    }

    private void notifyListener() {
        // Reads the field once so the null check and the call use the same listener.
        CompletionListener callback = listener;
        if (callback != null) callback.onDone();
    }

    // ---------------- Public API ----------------

    public void moveTo(long time, long windowMs) {
        if (windowMs > 0) timeWindow = windowMs;
        followLatest = false;
        currentTime = time;
        // The requested time is clamped to the data's range before the listener sees it.
        clampTime(latestTime());
        notifyListener();
        invalidate();
    }

    /**
     * Replaces all data and display switches in one call, then redraws; a relayout is requested
     * only when the panel count, card count, compare mode or shared-axis mode changed.
     */
    public void setData(CardSeries[] nextCards, boolean nextRsrp, boolean nextSinr,
                        boolean nextMulti, boolean nextSharedAxis,
                        long windowMs, String nextHintText) {
        cards = nextCards == null ? new CardSeries[0] : nextCards;
        showRsrp = nextRsrp;
        showSinr = nextSinr;
        multiCard = nextMulti;
        sharedAxis = nextSharedAxis;
        // A window of zero or less falls back to 60 s.
        timeWindow = windowMs > 0 ? windowMs : 60_000L;
        // A null or empty hint keeps the previous hint instead of clearing it.
        if (nextHintText != null && !nextHintText.isEmpty()) hintText = nextHintText;
        long latest = latestTime();
        // Following the latest sample moves the window to the newest timestamp as data arrives.
        if (followLatest && latest > 0) currentTime = latest;
        clampTime(latest);
        int rowCount = visiblePanelCount();
        boolean layoutChanged = rowCount != lastRowCount || cards.length != lastCardCount
                || nextMulti != lastMultiCard || nextSharedAxis != lastSharedAxis;
        if (layoutChanged) {
            lastRowCount = rowCount;
            lastCardCount = cards.length;
            lastMultiCard = nextMulti;
            lastSharedAxis = nextSharedAxis;
            requestLayout();
        }
        invalidate();
    }

    public void setListener(CompletionListener listener) { this.listener = listener; }
    public long getCurrentTime() { return currentTime; }
    /**
     * Upper limit for currentTime: the newest timestamp, passed through
     * TimeRange.clampNonNegative.
     */
    public long getMaxTime() { return TimeRange.clampNonNegative(latestTime()); }

    /**
     * Lower limit for currentTime, the same bound that clampTime uses.
     */
    public long getMinTime() {
        return TimeRange.computeStart(earliestTime(), latestTime(), timeWindow);
    }

    public long getWindowStart() { return currentTime - timeWindow; }

    /**
     * Newest last sample across cards, read as timestamps[size - 1]; 0 when no card has samples.
     */
    private long latestTime() {
        long max = 0;
        for (int i = 0; i < cards.length; i++) {
            CardSeries card = cards[i];
            if (card.size > 0) {
                max = Math.max(max, card.timestamps[card.size - 1]);
            }
        }
        return max;
    }

    private void clampTime(long latest) {
        // Without samples, currentTime becomes the wall-clock time, since there is no data range
        // to clamp to.
        if (latest <= 0) { currentTime = System.currentTimeMillis(); return; }
        long min = TimeRange.computeStart(earliestTime(), latest, timeWindow);
        long max = TimeRange.clampNonNegative(latest);
        // Keeps currentTime between the start bound from TimeRange.computeStart and the newest
        // sample.
        if (currentTime < min) currentTime = min;
        if (currentTime > max) currentTime = max;
    }

    // ---------------- Draw and layout ----------------

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Skips drawing before the view has a size.
        if (width <= 0 || height <= 0) return;

        int panelCount = visiblePanelCount();
        long latest = latestTime();
        if (panelCount == 0 || cards.length == 0 || latest <= 0) {
            drawEmpty(canvas, width, height);
            return;
        }

        // Follows the newest sample and clamps again on every frame, so the window stays valid
        // even if data changed without setData.
        if (followLatest) currentTime = latest;
        clampTime(latest);
        long endTime = currentTime;
        long startTime = endTime - timeWindow;

        float left = UiFactory.dp(LEFT_GUTTER);
        float tail = UiFactory.dp(RIGHT_GUTTER);
        float contentWidth = width - left - tail;
        // With 8 px or less of content width, nothing is drawn, not even the time axis.
        if (contentWidth <= 8) return;
        // Axis ranges are updated before any chart is drawn so all charts in this frame use the
        // same bounds.
        if (showRsrp) updateRange(true, startTime, endTime);
        if (showSinr) updateRange(false, startTime, endTime);

        drawTimeAxis(canvas, left, contentWidth, startTime, endTime, width);
        float y = UiFactory.dp(TOP_OFFSET);
        // Compare layout needs compare mode and at least two cards; otherwise every card gets its
        // own stacked block separated by BLOCK_SPACING.
        if (multiCard && cards.length > 1) {
            drawCompare(canvas, y, left, tail, contentWidth, startTime, endTime, width);
        } else {
            for (int i = 0; i < cards.length; i++) {
                y = drawCard(canvas, cards[i], y, left, tail, contentWidth,
                        startTime, endTime, width);
                if (i < cards.length - 1) y += UiFactory.dp(BLOCK_SPACING);
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes the width from the spec and computes the height from the layout constants,
        // ignoring the height spec.
        int measuredWidth = MeasureSpec.getSize(widthSpec);
        double measuredHeight;
        int rows = visiblePanelCount();
        if (rows == 0 || cards.length == 0) {
            measuredHeight = MIN_CONTENT_HEIGHT;
        } else if (multiCard && cards.length > 1) {
            // Split mode needs two charts per metric, one for 4G and one for 5G. Example: two
            // cards, both metrics, split: 2*(14+30) + 13 + 15 + 3 + 4*45 + 3*3 = 308 dp.
            int chartRows = sharedAxis ? rows : rows * 2;
            measuredHeight = cards.length * (ROW_TITLE_OFFSET + BAR_HEIGHT)
                    + TOP_OFFSET + SECTION_TOP_GAP
                    + ROW_SPACING + chartRows * CHART_HEIGHT
                    + Math.max(0, chartRows - 1) * ROW_SPACING;
        } else {
            // Example: two cards with one panel give 2*115 + 13 + 8 = 251 dp.
            measuredHeight = cards.length * heightFor(rows) + TOP_OFFSET
                    + Math.max(0, cards.length - 1) * BLOCK_SPACING;
        }
        setMeasuredDimension(measuredWidth, UiFactory.dp((float) measuredHeight));
    }

    /**
     * Only called with rowCount of at least 1, since zero rows take the MIN_CONTENT_HEIGHT branch.
     * Example: one chart row gives 15 + 14 + 33 + 45 + 0 + 8 = 115 dp.
     */
    private double heightFor(int rowCount) {
        // Title, segment row, coverage band and chart rows of one card block, in dp.
        return SECTION_TOP_GAP + ROW_TITLE_OFFSET
                + (BAR_HEIGHT + ROW_SPACING)
                + rowCount * CHART_HEIGHT + (rowCount - 1) * ROW_SPACING + BLOCK_SPACING;
    }

    // ---------------- Gestures ----------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing is plotted, so touches are left to the parent.
        if (visiblePanelCount() == 0 || cards.length == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                lastTouchX = touchDownX;
                dragging = false;
                // Returning true on down is needed to receive the following move and up events.
                return true;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                if (!dragging) {
                    float dx = Math.abs(x - touchDownX);
                    float dy = Math.abs(event.getY() - touchDownY);
                    // A drag starts only after more than 6 dp of horizontal movement that exceeds
                    // the vertical movement; after that the parent is asked not to take over the
                    // gesture.
                    if (dx > UiFactory.dp(6f) && dx > dy) {
                        dragging = true;
                        requestNoIntercept(true);
                    }
                }
                if (dragging) {
                    float contentWidth = Math.max(1f,
                            getWidth() - UiFactory.dp(LEFT_GUTTER) - UiFactory.dp(RIGHT_GUTTER));
                    // Converts finger movement to time at the current scale, and dragging left
                    // moves forward in time. Example: 30 px left on a 300 px content width with a
                    // 60 s window moves currentTime 6,000 ms later.
                    long delta = (long) ((lastTouchX - x) / contentWidth * timeWindow);
                    if (delta != 0) {
                        currentTime += delta;
                        // lastTouchX only moves when a whole millisecond was applied, so very
                        // small moves add up instead of being lost.
                        lastTouchX = x;
                        followLatest = false;
                        // Clamping after every step keeps the drag inside the data range; the
                        // listener then gets the clamped time.
                        clampTime(latestTime());
                        notifyListener();
                        invalidate();
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                requestNoIntercept(false);
                // A touch that never turned into a drag counts as a click.
                if (!dragging) performClick();
                dragging = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                requestNoIntercept(false);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Lets a scrolling parent handle gestures again once the drag ends or is cancelled.
     */
    private void requestNoIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Turns following back on; currentTime jumps to the newest sample before the listener is
     * called.
     */
    public void resetToLatest() {
        followLatest = true;
        long latest = latestTime();
        if (latest > 0) currentTime = latest;
        clampTime(latest);
        notifyListener();
        invalidate();
    }

    public boolean isFollowingLatest() { return followLatest; }
}
