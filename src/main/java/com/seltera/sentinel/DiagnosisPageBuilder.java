/*
 * Builds the result-page views from computed diagnosis data: a conclusion card (score, grade,
 * experience rows, issues, dimension rows), a horizontally scrolling detail table with one row per
 * SIM cell, and an issue-list page. Each public entry point takes a CellGroup and shows a warning
 * notice when the group or its primary summary is null. It renders the primary summary alone when
 * the group is not multi, and otherwise repeats the per-cell builder for every entry of
 * group.cells. Colours come from gradeColor, which maps RuleTable grade texts to UiFactory
 * colours. Nothing is kept between calls, and every view is created fresh.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 结果页各视图的构建：结论卡 / 诊断详情（横向滚动表格）/ 检测问题。
 * 不持有任何可变状态，数据全部经参数传入。
 */
public final class DiagnosisPageBuilder {

    /**
     * Widths of the eight detail columns: slot, operator, four dimension scores, result text and
     * fix text. Both arrays add up to 688 (52+76+48·4+168+200 and 52+76+192+168+200). That is why
     * the five-column top header lines up with the eight-column rows, its 192 covering exactly the
     * four 48-wide score columns. Keep the two sums equal when changing either array.
     */
    private static final float[] detailColumnWidths = {52f, 76f, 48f, 48f, 48f, 48f, 168f, 200f};
    /**
     * Widths of the five columns of the first header row: slot, operator, a combined score column,
     * result and fix.
     */
    private static final float[] summaryColumnWidths = {52f, 76f, 192f, 168f, 200f};

    private DiagnosisPageBuilder() {}

    /**
     * Appends one summary's content to container. An invalid summary gets only a warning notice. A
     * valid one gets the score row, the dimension text line, the experience rows, the issue list,
     * a divider, three dimension rows and the footnote. title is null on single-card pages and is
     * the slot label for each cell of a multi-SIM group.
     */
    private static void appendCardBody(Context context, LinearLayout container, ResultSummary summary, String title, boolean docsMode) {
        if (title != null && !title.isEmpty()) {
            TextView titleView = UiFactory.createText(context, title, 12.5f, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(titleView);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.setMargins(0, UiFactory.dp(10), 0, 0);
            titleView.setLayoutParams(titleParams);
            container.addView(titleView);
        }

        // An invalid summary shows only its title as a warning. Returning here stops score, issues
        // and dimension rows from being built for it.
        if (!summary.valid) {
            container.addView(UiFactory.createNoteCard(context, summary.title, UiFactory.WARN));
            return;
        }

        LinearLayout scoreRow = UiFactory.createRow(context);
        // Bottom gravity sets the smaller grade text on the foot of the 34-size score, and the
        // grade's 5dp bottom margin lifts it slightly.
        scoreRow.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(-1, -2);
        scoreParams.setMargins(0, UiFactory.dp(10), 0, 0);
        scoreRow.setLayoutParams(scoreParams);

        // The score and the grade next to it are both coloured by the grade text summary.summary,
        // so they always share one colour.
        TextView scoreView = UiFactory.createText(context, summary.getScoreText(), 34f, gradeColor(context, summary.summary));
        UiFactory.boldify(scoreView);
        scoreRow.addView(scoreView);

        TextView gradeView = UiFactory.createText(context, " " + summary.summary, 15f, gradeColor(context, summary.summary));
        LinearLayout.LayoutParams gradeParams = new LinearLayout.LayoutParams(-2, -2);
        gradeParams.setMargins(UiFactory.dp(6), 0, 0, UiFactory.dp(5));
        scoreRow.addView(gradeView, gradeParams);
        container.addView(scoreRow);

        // The dimension texts are joined with a full-width space and a middle dot; an empty result
        // adds no line at all.
        String rounded = DiagnosisScorer.joinDimensions(summary, "　·　");
        if (rounded.length() > 0) {
            container.addView(UiFactory.createText(context, rounded, 11.5f, UiFactory.TEXT_SECONDARY));
        }

        addExperimentRows(context, container, summary);

        container.addView(UiFactory.createVerticalSpacer(context, 10f));
        // Passing null as block leaves out the bold block heading; the issue header and the
        // numbered level-1 issues still appear.
        addIssueList(context, container, summary, null);

        container.addView(UiFactory.createVerticalSpacer(context, 8f));
        container.addView(UiFactory.createDivider(context, UiFactory.TILE_BORDER));
        container.addView(UiFactory.createVerticalSpacer(context, 8f));

        // The three dimension rows are fixed in this order (lteTerm, rsrpTerm, sinrTerm) and get
        // Chinese ordinal prefixes, with 6dp spacers only between rows.
        addDimensionRow(context, container, "一、", summary.lteTerm);
        container.addView(UiFactory.createVerticalSpacer(context, 6f));
        addDimensionRow(context, container, "二、", summary.rsrpTerm);
        container.addView(UiFactory.createVerticalSpacer(context, 6f));
        addDimensionRow(context, container, "三、", summary.sinrTerm);

        if (summary.detailA != null && !summary.detailA.isEmpty()) {
            container.addView(UiFactory.createVerticalSpacer(context, 8f));
            container.addView(UiFactory.createText(context, summary.detailA, 10.5f, UiFactory.TEXT_SECONDARY));
        }
    }

    /**
     * Same as createCardPageOpt with docsMode set to true.
     */
    public static LinearLayout createCardPage(Context context, ResultSummary summary, Runnable onDocs) {
        return createCardPageOpt(context, summary, onDocs, true);
    }

    /**
     * Card for one summary: a title header with an optional docs link, then the body with no
     * per-cell title.
     */
    public static LinearLayout createCardPageOpt(Context context, ResultSummary summary, Runnable onDocs, boolean docsMode) {
        LinearLayout card = UiFactory.createCard(context);
        addSectionHeader(context, card, RuleTable.getText("text.title"), onDocs);
        appendCardBody(context, card, summary, null, docsMode);
        return card;
    }

    public static LinearLayout createReportPage(Context context, CellGroup group, Runnable onDocs) {
        return createReportPageOpt(context, group, onDocs, true);
    }

    public static LinearLayout createReportPageOpt(Context context, CellGroup group, Runnable onDocs, boolean docsMode) {
        // A null group, or a group without a primary summary, gets the header and a fixed warning
        // instead of a result.
        if (group == null || group.primary == null) {
            LinearLayout empty = UiFactory.createCard(context);
            addSectionHeader(context, empty, RuleTable.getText("text.title"), onDocs);
            empty.addView(UiFactory.createNoteCard(context, "结论没有算出来（这一步没跑）。", UiFactory.WARN));
            return empty;
        }
        // A single-cell group reuses the plain card, so both paths render that case the same way.
        if (!group.isMulti()) {
            return createCardPageOpt(context, group.primary, onDocs, docsMode);
        }
        LinearLayout card = UiFactory.createCard(context);
        addSectionHeader(context, card, RuleTable.getText("text.title"), onDocs);
        // buildPhaseSummary returns an empty string for incomplete groups, so this line appears
        // only after a complete multi-card run.
        String mcomp = buildPhaseSummary(group);
        if (mcomp != null && !mcomp.isEmpty()) {
            card.addView(UiFactory.createVerticalSpacer(context, 6f));
            card.addView(UiFactory.createText(context, mcomp, 10.5f, UiFactory.TEXT_SECONDARY));
        }
        for (int i = 0; i < group.cells.size(); i++) {
            // Dividers go between cells and never before the first one.
            if (i > 0) {
                card.addView(UiFactory.createVerticalSpacer(context, 8f));
                card.addView(UiFactory.createDivider(context, UiFactory.TILE_BORDER));
            }
            ResultSummary cell = group.cells.get(i);
            // Each cell body is titled with its slotLabel so the cells can be told apart inside
            // the one shared card.
            appendCardBody(context, card, cell, group.cells.get(i).detailB, docsMode);
        }
        // The carrier line is nested under plmn: it is shown only when the plmn notice is shown.
        if (group.plmn != null && !group.plmn.isEmpty()) {
            card.addView(UiFactory.createVerticalSpacer(context, 8f));
            card.addView(UiFactory.createNoteCard(context, group.plmn, UiFactory.WARN));
            if (group.carrier != null && !group.carrier.isEmpty()) {
                card.addView(UiFactory.createText(context, group.carrier, 10.5f, UiFactory.TEXT_SECONDARY));
            }
        }
        // The group-level footnote is taken from the primary summary and placed after all cells.
        if (group.primary.detailA != null && !group.primary.detailA.isEmpty()) {
            card.addView(UiFactory.createVerticalSpacer(context, 8f));
            card.addView(UiFactory.createText(context, group.primary.detailA, 10.5f, UiFactory.TEXT_SECONDARY));
        }
        return card;
    }

    /**
     * Returns label/text pairs for one dimension. The first pair always holds the title, the
     * rounded score with its unit, the grade, and the dimension's weight as a percent, looked up
     * by dimIndex; a score of 72.6, for example, prints as 73. The second pair, listing the
     * metrics, is added only when the dimension has items.
     */
    static String[][] buildTableRows(ScoreResult dimension, int dimIndex) {
        List<String[]> items = new ArrayList<>();
        items.add(new String[]{RuleTable.getText("text.tbl_dim_sec_how"),
                dimension.title + "　" + Math.round(dimension.score) + RuleTable.getText("text.score_unit") + "（" + dimension.summary + "）\n"
                        + RuleTable.format("text.tbl_dim_how", "a",
                                String.valueOf(DiagnosisScorer.toPercentInt(DiagnosisScorer.weightAt(dimIndex))))});
        if (!dimension.items.isEmpty()) {
            StringBuilder metrics = new StringBuilder();
            // Metric lines are separated by newlines. Detailed items show measurement and score,
            // other items only the value, and a non-empty source goes on its own indented line
            // below.
            for (ScoreResult2 item : dimension.items) {
                if (metrics.length() > 0) {
                    metrics.append('\n');
                }
                metrics.append(item.label).append("　");
                if (item.withDetail) {
                    metrics.append(item.formatMeasurement()).append("　").append(item.formatScore());
                } else {
                    metrics.append(item.value);
                }
                if (item.source != null && !item.source.isEmpty()) {
                    metrics.append("\n　").append(item.source);
                }
            }
            items.add(new String[]{RuleTable.getText("text.tbl_dim_sec_metrics"), metrics.toString()});
        }
        return items.toArray(new String[0][]);
    }

    /**
     * Produces "operator · dimension title" followed by the table-title text. operatorName falls
     * back to its unknown-operator text, so the prefix is dropped only when the name is the dash
     * placeholder.
     */
    static String buildTableTitle(ResultSummary cell, ScoreResult dimension) {
        StringBuilder title = new StringBuilder();
        String op = operatorName(cell);
        if (op != null && !op.isEmpty() && !"—".equals(op)) {
            title.append(op).append(" · ");
        }
        title.append(dimension.title).append("　").append(RuleTable.getText("text.tbl_dim_title"));
        return title.toString();
    }

    /**
     * Adds one bold dimension row and, when the dimension has data, one indented sub-row per
     * metric item. The title takes all spare width (weight 1), and the score and grade sit at the
     * right.
     */
    private static void addDimensionRow(Context context, LinearLayout parent, String indent, ScoreResult dimension) {
        LinearLayout row = UiFactory.createRow(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = UiFactory.createText(context, indent + dimension.title, 12.5f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        // With data, the row shows the score text and grade in the grade's colour. Without data,
        // it shows the no-data text, followed by the detail after a colon when there is one.
        if (dimension.hasData) {
            TextView value = UiFactory.createText(context, dimension.scoreText(), 15f, gradeColor(context, dimension.summary));
            UiFactory.boldify(value);
            row.addView(value);
            row.addView(UiFactory.createText(context, " " + dimension.summary, 11.5f, gradeColor(context, dimension.summary)));
        } else {
            String noData = RuleTable.getText("text.no_data");
            if (dimension.detail != null && !dimension.detail.isEmpty()) {
                noData = noData + "：" + dimension.detail;
            }
            row.addView(UiFactory.createText(context, noData, 11.5f, UiFactory.TEXT_SECONDARY));
        }
        parent.addView(row);

        // Metric sub-rows are listed only for dimensions with data; their items are not shown
        // otherwise.
        if (!dimension.hasData) {
            return;
        }
        for (int i = 0; i < dimension.items.size(); i++) {
            ScoreResult2 item = dimension.items.get(i);
            LinearLayout itemRow = UiFactory.createRow(context);
            itemRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
            itemParams.setMargins(UiFactory.dp(14), UiFactory.dp(3), 0, 0);
            itemRow.setLayoutParams(itemParams);
            // The weights 0.34, 0.36 and 0.30 add up to 1 and share the row among label, value, and
            // unit plus grade. The last column stays empty for items without detail, and its
            // colour follows the grade text.
            itemRow.addView(UiFactory.createText(context, item.label, 11f, UiFactory.TEXT_SECONDARY),
                    new LinearLayout.LayoutParams(0, -2, 0.34f));
            itemRow.addView(UiFactory.createText(context, item.value, 11f, item.withDetail ? UiFactory.TEXT_PRIMARY : UiFactory.TEXT_SECONDARY),
                    new LinearLayout.LayoutParams(0, -2, 0.36f));
            itemRow.addView(UiFactory.createText(context, item.withDetail ? item.unit + "　" + item.grade : "", 11f, gradeColor(context, item.grade)),
                    new LinearLayout.LayoutParams(0, -2, 0.30f));
            parent.addView(itemRow);
            if (item.source != null && !item.source.isEmpty()) {
                TextView operator = UiFactory.createText(context, item.source, 10f, UiFactory.TEXT_SECONDARY);
                operator.setLineSpacing(UiFactory.dp(1.5f), 1f);
                LinearLayout.LayoutParams operatorParams = new LinearLayout.LayoutParams(-1, -2);
                operatorParams.setMargins(UiFactory.dp(14), UiFactory.dp(1), 0, 0);
                parent.addView(operator, operatorParams);
            }
        }
    }

    /**
     * Listener for a detail-table score cell. It hands the cell and the index of the dimension
     * within getDimensions to ShareClickListener.
     */
    private static android.view.View.OnClickListener createRowClickListener(Context context, ResultSummary cell, int dimIndex) {
        return new ShareClickListener(cell, dimIndex, context);
    }

    /**
     * Adds up to two experience rows: the game row from primaryCell and the video row from
     * tertiaryCell. Each appears only when its cell exists and has withDetail, and when neither
     * qualifies not even the leading spacer is added.
     */
    private static void addExperimentRows(Context context, LinearLayout container, ResultSummary summary) {
        boolean hasGame = summary.primaryCell != null && summary.primaryCell.withDetail;
        boolean hasVideo = summary.thirdCell != null && summary.thirdCell.withDetail;
        if (!hasGame && !hasVideo) {
            return;
        }
        container.addView(UiFactory.createVerticalSpacer(context, 10f));
        if (hasGame) {
            container.addView(createExperimentRow(context, RuleTable.getText("text.exper_game"), summary.primaryCell.grade,
                    summary.primaryCell.value + " " + summary.primaryCell.unit, RuleTable.getText("text.exper_by_lat"), summary.primaryCell.source));
        }
        if (hasVideo) {
            // The video row passes an empty operator, so it never gets an operator line.
            container.addView(createExperimentRow(context, RuleTable.getText("text.exper_video"), summary.thirdCell.grade,
                    summary.thirdCell.value + " " + summary.thirdCell.unit, RuleTable.getText("text.exper_by_down"), ""));
        }
    }

    /**
     * One experience block: title, bold score and location-plus-label in a 0.30/0.20/0.50 split.
     * Below it goes an optional operator line indented 14dp.
     */
    private static View createExperimentRow(Context context, String title, String score, String location, String label, String operator) {
        LinearLayout section = UiFactory.createVerticalLayout(context);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.setMargins(0, UiFactory.dp(6), 0, 0);
        section.setLayoutParams(sectionParams);

        LinearLayout row = UiFactory.createRow(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(UiFactory.createText(context, title, 12f, UiFactory.TEXT_PRIMARY),
                new LinearLayout.LayoutParams(0, -2, 0.30f));
        TextView value = UiFactory.createText(context, score, 12.5f, gradeColor(context, score));
        UiFactory.boldify(value);
        row.addView(value, new LinearLayout.LayoutParams(0, -2, 0.20f));
        row.addView(UiFactory.createText(context, location + "　" + label, 10.5f, UiFactory.TEXT_SECONDARY),
                new LinearLayout.LayoutParams(0, -2, 0.50f));
        section.addView(row);

        if (operator != null && !operator.isEmpty()) {
            TextView operatorView = UiFactory.createText(context, operator, 10f, UiFactory.TEXT_SECONDARY);
            operatorView.setLineSpacing(UiFactory.dp(1.5f), 1f);
            LinearLayout.LayoutParams operatorParams = new LinearLayout.LayoutParams(-1, -2);
            operatorParams.setMargins(UiFactory.dp(14), UiFactory.dp(1), 0, 0);
            section.addView(operatorView, operatorParams);
        }
        return section;
    }

    /**
     * Maps a grade text to a colour by exact comparison with the four RuleTable grade texts: the 优
     * key gives goodColor, 良 accentColor, 中 warnColor and 差 badColor. Null, empty, or any label
     * matching none of them falls back to textPrimary.
     */
    static int gradeColor(Context context, String label) {
        if (label == null || label.isEmpty()) {
            return UiFactory.TEXT_PRIMARY;
        }
        String gradeA = RuleTable.getText("text.grade_优");
        String gradeB = RuleTable.getText("text.grade_良");
        String gradeC = RuleTable.getText("text.grade_中");
        String gradeD = RuleTable.getText("text.grade_差");
        if (label.equals(gradeA)) {
            return UiFactory.GOOD;
        }
        if (label.equals(gradeB)) {
            return UiFactory.ACCENT;
        }
        if (label.equals(gradeC)) {
            return UiFactory.WARN;
        }
        if (label.equals(gradeD)) {
            return UiFactory.BAD;
        }
        return UiFactory.TEXT_PRIMARY;
    }

    /**
     * The title row takes all spare width. The docs link is added only when a callback is given
     * and UiFactory.showExtras is set.
     */
    private static void addSectionHeader(Context context, LinearLayout parent, String text, Runnable onDocs) {
        LinearLayout row = UiFactory.createRow(context);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = UiFactory.createText(context, text, 13f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));

        if (onDocs != null && UiFactory.showExtras) {
            row.addView(UiFactory.createActionChip(context, "诊断说明", onDocs));
        }
        parent.addView(row);
    }

    // 记下问题文本；有建议时同时记下建议及其对应的问题序号。
    private static void addIssueText(List<String> sb, List<String> fx, List<Integer> idx, IssueItem item) {
        // The count suffix is added only for positive counts. The suggestion prefers fix and falls
        // back to description. idx receives sb.size() after the add, which is this issue's 1-based
        // position, so joinNumbered can number the suggestion the same as its issue.
        StringBuilder label = new StringBuilder(item.title);
        if (item.count > 0) {
            label.append("（").append(item.count).append(" 处）");
        }
        sb.add(label.toString());
        String suggestion = item.fix;
        if (suggestion == null || suggestion.isEmpty()) {
            suggestion = item.description;
        }
        if (suggestion != null && !suggestion.isEmpty()) {
            fx.add(suggestion);
            idx.add(sb.size());
        }
    }

    /**
     * One issue block: a bold heading "num、title" in the bad colour, a count badge on a tinted
     * background for positive counts, and the description below in secondary text.
     */
    private static View createIssueView(Context context, int num, IssueItem item) {
        LinearLayout container = UiFactory.createVerticalLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -2);
        containerParams.setMargins(0, UiFactory.dp(8), 0, 0);
        container.setLayoutParams(containerParams);

        LinearLayout header = UiFactory.createRow(context);
        header.setGravity(Gravity.TOP);

        TextView text = UiFactory.createText(context, num + "、" + item.title, 12f, UiFactory.BAD);
        UiFactory.boldify(text);
        header.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        if (item.count > 0) {
            header.addView(UiFactory.createTag(context, item.count + " 处",
                    UiFactory.blendColors(UiFactory.BAD, UiFactory.CARD_BACKGROUND, 0.18f), UiFactory.BAD));
        }
        container.addView(header);

        if (item.description != null && !item.description.isEmpty()) {
            TextView suggestion = UiFactory.createText(context, item.description, 10.5f, UiFactory.TEXT_SECONDARY);
            suggestion.setLineSpacing(UiFactory.dp(1.5f), 1f);
            LinearLayout.LayoutParams suggestionParams = new LinearLayout.LayoutParams(-1, -2);
            suggestionParams.setMargins(0, UiFactory.dp(2), 0, 0);
            container.addView(suggestion, suggestionParams);
        }
        return container;
    }

    /**
     * Only level-1 items are counted and listed; every other level is skipped. The first pass
     * counts them for the header, or shows the no-issue text when there are none. The second pass
     * numbers them consecutively, so levels [2, 1, 1] list two issues numbered 1 and 2.
     */
    private static void addIssueList(Context context, LinearLayout parent, ResultSummary summary, String block) {
        if (block != null && !block.isEmpty()) {
            TextView label = UiFactory.createText(context, block, 12.5f, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(label);
            parent.addView(label);
        }
        int countC = 0;
        for (int i = 0; i < summary.cells.size(); i++) {
            if (summary.cells.get(i).level == 1) {
                countC++;
            }
        }
        if (countC == 0) {
            // Without the rule table this text is empty and nothing is added.
            String none = RuleTable.getText("text.issue_none");
            if (!none.isEmpty()) parent.addView(UiFactory.createText(context, none, 12.5f, UiFactory.GOOD));
        } else {
            TextView head = UiFactory.createText(context, RuleTable.format("text.issue_head", "n", countC),
                    12.5f, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(head);
            parent.addView(head);
        }
        int cIdx = 0;
        for (int i = 0; i < summary.cells.size(); i++) {
            IssueItem item = summary.cells.get(i);
            if (item.level != 1) {
                continue;
            }
            cIdx++;
            parent.addView(createIssueView(context, cIdx, item));
        }
        if (summary.secondCount > 0) {
            parent.addView(UiFactory.createText(context, "另有 " + summary.secondCount + " 项值得关注",
                    10.5f, UiFactory.TEXT_SECONDARY));
        }
    }

    /**
     * Issue-list page: a column of cards, one per cell of a multi group, each headed by its slot
     * label and separated by 8dp from the card above. A single group gets one unheaded card, and a
     * missing result gets a warning card.
     */
    public static android.view.View createIssueListPage(Context context, CellGroup group) {
        LinearLayout body = UiFactory.createVerticalLayout(context);
        if (group == null || group.primary == null) {
            LinearLayout empty = UiFactory.createCard(context);
            body.addView(empty);
            empty.addView(UiFactory.createNoteCard(context, "问题清单没有算出来（这一步没跑）。", UiFactory.WARN));
            return body;
        }
        if (!group.isMulti()) {
            LinearLayout page = UiFactory.createCard(context);
            addIssueList(context, page, group.primary, null);
            // A list with nothing to show leaves no empty card.
            if (page.getChildCount() > 0) body.addView(page);
            return body;
        }
        for (int i = 0; i < group.cells.size(); i++) {
            ResultSummary cell = group.cells.get(i);
            LinearLayout page = UiFactory.createCard(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) {
                params.setMargins(0, UiFactory.dp(8), 0, 0);
            }
            body.addView(page, params);
            addIssueList(context, page, cell, cell.detailB);
        }
        return body;
    }

    /**
     * Joins items with newlines. When numbered, each line gets a prefix: its 1-based position if
     * numbers is null, otherwise numbers.get(i), so numbers must hold at least as many entries as
     * items. For example, items [x, y] with numbers [2, 3] give "2、x\n3、y".
     */
    private static String joinNumbered(List<String> items, boolean numbered, List<Integer> numbers) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (numbered) {
                sb.append(numbers == null ? i + 1 : numbers.get(i)).append("、");
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Falls back to a fixed unknown-operator text, so this never returns null or empty.
     */
    private static String operatorName(ResultSummary cell) {
        String name = ActiveSession.carrierName(cell.mode);
        return name == null || name.isEmpty() ? "运营商未知" : name;
    }

    // 最弱维度低于“良”分档时给出其修复建议，否则返回 null。
    static String fixSuggestion(ResultSummary cell) {
        // A null or invalid cell, no dimension with data, or an empty fix text all give null.
        // addTableRow replaces that null with the all-ok text.
        if (cell == null || !cell.valid) {
            return null;
        }
        ScoreResult weak = findWeakestDimension(cell);
        if (weak == null) {
            return null;
        }
        if (weak.score >= RuleTable.getNumber("score.band.良")) {
            return null;
        }
        String suggestion = DiagnosisScorer.dimensionFixText(weak);
        return suggestion.isEmpty() ? null : suggestion;
    }

    /**
     * Describes a completed multi-card run. It returns an empty string for a null or incomplete
     * group, and uses a fixed fallback when the group name is empty.
     */
    private static String buildPhaseSummary(CellGroup group) {
        if (group == null || !group.complete) {
            return "";
        }
        String op = (group.name != null && !group.name.isEmpty()) ? group.name : "数据卡";
        String text;
        // A simSlot of 2 or more selects the two-card wording with the other card's label, which
        // has its own fallback; otherwise the one-card wording is used.
        if (group.simSlot >= 2) {
            String other = (group.pk != null && !group.pk.isEmpty()) ? group.pk : "另一张卡";
            text = RuleTable.format("text.multi_phase_two", "a", op, "b", other);
        } else {
            text = RuleTable.format("text.multi_phase_one", "a", op);
        }
        // A non-positive updatedAt leaves out the wait sentence. Otherwise the value is divided by
        // 1000 and printed with one decimal under Locale.US, so 1500 reads "1.5".
        if (group.timestamp <= 0) {
            return text;
        }
        return text + String.format(Locale.US, "中间等切卡 %.1f 秒（不计入观测时长）。", group.timestamp / 1000d);
    }

    /**
     * Detail page: header, phase summary, a scrolling table with one row per cell, a hint line,
     * then a footer line for each cell.
     */
    public static LinearLayout createDetailPage(Context context, CellGroup group, Runnable onDocs) {
        LinearLayout card = UiFactory.createCard(context);
        addSectionHeader(context, card, RuleTable.getText("text.title"), onDocs);

        if (group == null || group.primary == null) {
            card.addView(UiFactory.createNoteCard(context, "结论没有算出来（这一步没跑）。", UiFactory.WARN));
            return card;
        }

        String summary = buildPhaseSummary(group);
        if (summary != null && !summary.isEmpty()) {
            card.addView(UiFactory.createVerticalSpacer(context, 6f));
            card.addView(UiFactory.createText(context, summary, 10.5f, UiFactory.TEXT_SECONDARY));
        }

        card.addView(UiFactory.createVerticalSpacer(context, 8f));

        // The inner column gets the full summed width inside a horizontal scroll view, so the
        // columns keep their set widths and scroll sideways instead of shrinking on narrow
        // screens.
        float tableWidth = UiFactory.sumWidths(detailColumnWidths);
        LinearLayout tableBody = UiFactory.createVerticalLayout(context);
        HorizontalScrollView scrollView = UiFactory.createHScroll(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        scrollView.addView(tableBody, new FrameLayout.LayoutParams(UiFactory.dp(tableWidth), -2));

        // Two header rows: the five-column row on top, then the eight-column row naming the four
        // dimensions and leaving blanks under slot, operator, result and fix.
        UiFactory.addHeaderRow(tableBody, context, new String[]{RuleTable.getText("text.col_slot"), RuleTable.getText("text.col_op"),
                RuleTable.getText("text.col_score"), RuleTable.getText("text.col_result"), RuleTable.getText("text.col_fix")},
                summaryColumnWidths);
        UiFactory.addFixedWidthView(tableBody, UiFactory.createVerticalSpacer(context, 2f), tableWidth);
        UiFactory.addHeaderRow(tableBody, context, new String[]{"", "", RuleTable.getText("text.dim_cover"),
                RuleTable.getText("text.sub_sinr"), RuleTable.getText("text.dim_lat"),
                RuleTable.getText("text.dim_rate"), "", ""}, detailColumnWidths);

        // A single group yields one row, built from primary; a multi group yields one row per
        // entry of cells.
        int totalPoints = group.isMulti() ? group.cells.size() : 1;
        for (int p = 0; p < totalPoints; p++) {
            ResultSummary cellData = group.isMulti() ? group.cells.get(p) : group.primary;
            // Odd rows get zebra shading. A divider precedes every row, including the first, so
            // the first row is also set apart from the headers.
            boolean zebra = p % 2 == 1;
            UiFactory.addFixedWidthView(tableBody, UiFactory.createDivider(context, UiFactory.TILE_BORDER), tableWidth);
            addTableRow(tableBody, context, cellData, zebra);
        }

        card.addView(scrollView);
        card.addView(UiFactory.createVerticalSpacer(context, 2f));
        card.addView(UiFactory.createText(context, RuleTable.getText("text.tbl_dim_hint"), 10f, UiFactory.TEXT_SECONDARY));

        // Invalid cells get a warning line with their slot prefix. Valid cells get the formatted
        // footer with the rounded score, the grade and the four fixed weights as percents.
        for (int p = 0; p < totalPoints; p++) {
            ResultSummary cellData = group.isMulti() ? group.cells.get(p) : group.primary;
            if (!cellData.valid) {
                String prefix = cellData.detailB != null && !cellData.detailB.isEmpty() ? cellData.detailB + "：" : "";
                card.addView(UiFactory.createVerticalSpacer(context, 6f));
                card.addView(UiFactory.createText(context, prefix + cellData.title, 10.5f, UiFactory.WARN));
                continue;
            }
            String slotName = cellData.detailB != null && !cellData.detailB.isEmpty() ? cellData.detailB : "本次";
            card.addView(UiFactory.createVerticalSpacer(context, 6f));
            card.addView(UiFactory.createText(context, RuleTable.format("text.tbl_foot",
                    "card", slotName,
                    "n", String.valueOf(Math.round(cellData.score)),
                    "g", cellData.summary,
                    "a", String.valueOf(DiagnosisScorer.toPercentInt(DiagnosisScorer.coverWeight)),
                    "b", String.valueOf(DiagnosisScorer.toPercentInt(DiagnosisScorer.qualityWeight)),
                    "c", String.valueOf(DiagnosisScorer.toPercentInt(DiagnosisScorer.latencyWeight)),
                    "d", String.valueOf(DiagnosisScorer.toPercentInt(DiagnosisScorer.rateWeight))), 10f, UiFactory.TEXT_SECONDARY));
        }
        return card;
    }

    /**
     * Fills one eight-column data row for a cell. The result column lists issues and the
     * conclusion, numbered together, and the fix column lists suggestions carrying the numbers of
     * the lines they belong to.
     */
    private static void addTableRow(LinearLayout tableBody, Context context, ResultSummary cell, boolean zebra) {
        List<String> sb = new ArrayList<>();
        List<String> fx = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();

        // 顺序：置顶的问题，再是结论，最后其余问题。
        for (int i = 0; i < cell.cells.size(); i++) {
            IssueItem item = cell.cells.get(i);
            if (item.level == 1 && item.pinned) {
                addIssueText(sb, fx, idx, item);
            }
        }

        String summaryText;
        // Valid cells show their comparisons, or the no-result text when there are none. Invalid
        // cells show their title and get no suggestion.
        if (cell.valid) {
            String comparisons = cell.buildComparisonText();
            summaryText = comparisons.isEmpty() ? RuleTable.getText("text.tbl_result_none") : comparisons;
        } else {
            summaryText = cell.title;
        }
        if (summaryText != null && !summaryText.isEmpty()) {
            sb.add(summaryText);
            String suggestion = "";
            // For a valid cell a suggestion always exists, because a null from fixSuggestion
            // becomes the all-ok text, so the conclusion line always gets a numbered fix.
            if (cell.valid) {
                suggestion = fixSuggestion(cell);
                if (suggestion == null) {
                    suggestion = RuleTable.getText("text.tbl_fix_allok");
                }
            }
            if (!suggestion.isEmpty()) {
                fx.add(suggestion);
                idx.add(sb.size());
            }
        }

        // Second pass: the remaining level-1 issues that are not pinned, in list order, after the
        // conclusion.
        for (int i = 0; i < cell.cells.size(); i++) {
            IssueItem item = cell.cells.get(i);
            if (item.level != 1 || item.pinned) {
                continue;
            }
            addIssueText(sb, fx, idx, item);
        }

        // Numbering is used only when the result column has more than one line; a single line
        // stays unnumbered in both columns.
        boolean multi = sb.size() > 1;
        ScoreResult[] dimensions = cell.getComparisons();
        String[] cellTexts = new String[8];
        int[] cellColors = new int[8];
        android.view.View.OnClickListener[] listeners = new android.view.View.OnClickListener[8];

        // Shows the 1-based card number, so selected 0 gives "卡1"; a negative selected shows a
        // dash.
        cellTexts[0] = cell.selected >= 0 ? "卡" + (cell.selected + 1) : "—";
        cellColors[0] = UiFactory.TEXT_PRIMARY;

        cellTexts[1] = operatorName(cell);
        cellColors[1] = UiFactory.TEXT_PRIMARY;

        // Dimensions fill the columns from 2 onward, under the dimension headers. Only dimensions
        // with data get a rounded score, a grade colour and a click listener; the others show the
        // no-data text in secondary colour.
        for (int i = 0; i < dimensions.length; i++) {
            int col = i + 2;
            ScoreResult dimension = dimensions[i];
            cellTexts[col] = dimension.hasData ? String.valueOf(Math.round(dimension.score)) : RuleTable.getText("text.no_data");
            cellColors[col] = dimension.hasData ? gradeColor(context, dimension.summary) : UiFactory.TEXT_SECONDARY;
            if (dimension.hasData) {
                listeners[col] = createRowClickListener(context, cell, i);
            }
        }

        // Example: a pinned issue A with no fix, the valid conclusion S, and issue B with a fix
        // give sb [A, S, B], fx [all-ok, fixB] and idx [2, 3]. The result column then reads
        // "1、A\n2、S\n3、B" and the fix column "2、all-ok\n3、fixB".
        cellTexts[6] = joinNumbered(sb, multi, null);
        cellColors[6] = UiFactory.TEXT_PRIMARY;

        cellTexts[7] = joinNumbered(fx, multi, idx);
        cellColors[7] = UiFactory.TEXT_PRIMARY;

        UiFactory.addCellRowWithListeners(tableBody, context, cellTexts, detailColumnWidths, cellColors, zebra, listeners);
    }

    /**
     * best holds the lowest score seen among dimensions with data, and the strict < keeps the
     * earlier dimension on a tie. The method returns null when no dimension has data.
     */
    private static ScoreResult findWeakestDimension(ResultSummary cell) {
        ScoreResult[] dimensions = cell.getComparisons();
        ScoreResult best = null;
        for (int i = 0; i < dimensions.length; i++) {
            ScoreResult current = dimensions[i];
            if (!current.hasData) {
                continue;
            }
            if (best == null || current.score < best.score) {
                best = current;
            }
        }
        return best;
    }
}
