/*
 * Holds one score with its title, summary, detail and item list. scoreText shows the score
 * rounded, as in 87.5 becoming 88, with a unit, or a no-data text when hasData is false.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class ScoreResult {
    public double score;
    public boolean hasData;
    public String title = "";
    public String summary = "";
    public String detail = "";
    public final List<ScoreResult2> items = new ArrayList<>();

    public String scoreText() {
        return hasData ? Math.round(score) + RuleTable.getText("text.score_unit") : RuleTable.getText("text.no_data");
    }
}
