/*
 * Collects a scored result with four comparison terms, ranked cells and counters. It turns them
 * into display text through RuleTable lookups.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class ResultSummary {

    public double score;
    public boolean valid;
    public String title = "";
    public String summary = "";
    public final ScoreResult lteTerm = new ScoreResult();
    public final ScoreResult nrTerm = new ScoreResult();
    public final ScoreResult rsrpTerm = new ScoreResult();
    public final ScoreResult sinrTerm = new ScoreResult();
    public ScoreResult2 primaryCell;
    public ScoreResult2 secondCell;
    public ScoreResult2 thirdCell;
    public final List<IssueItem> cells = new ArrayList<>();
    public int firstCount;
    public int secondCount;
    public int thirdCount;
    public int fourthCount;
    public String detailA = "";
    public String detailB = "";
    public int selected = -1;
    public int mode = 0;
    public String note = "";
    public int level = 0;

    public ScoreResult[] getComparisons() {
        // Fixed order lte, nr, rsrp, sinr, which is also the order of the joined comparison text.
        return new ScoreResult[]{lteTerm, nrTerm, rsrpTerm, sinrTerm};
    }

    public String getPrimaryName() {
        return primaryCell == null ? "" : primaryCell.source;
    }

    /** 综合比较文案 = 各项有数据的比较文案用分隔符拼接；全空返回空串。 */
    public String buildComparisonText() {
        ScoreResult[] items = getComparisons();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            ScoreResult u = items[i];
            // Terms without data, without a summary key or with an empty template are skipped, so
            // input with nothing usable yields an empty string.
            if (!u.hasData) continue;
            String k = u.summary;
            if (k == null || k.isEmpty()) continue;
            // The key is text.cmp_ plus the summary; the separator goes only between kept parts,
            // so none leads or trails.
            String tpl = RuleTable.getText("text.cmp_" + u.summary);
            if (tpl.isEmpty()) continue;
            if (sb.length() > 0) sb.append(RuleTable.getText("text.cmp_sep"));
            sb.append(u.title).append(tpl);
        }
        return sb.toString();
    }

    /** 结果值展示 = 四舍五入 + 单位, 无样本返回 (无数据). */
    public String getScoreText() {
        // Math.round rounds half up, so score 87.5 shows as 88 plus the unit text; an invalid
        // result shows the no-data text instead.
        return valid ? Math.round(score) + RuleTable.getText("text.score_unit") : RuleTable.getText("text.no_data");
    }
}
