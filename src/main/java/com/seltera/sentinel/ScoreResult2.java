/*
 * Carries one scored item with its measurement and source, and formats its score and measurement for
 * display.
 */
package com.seltera.sentinel;

public final class ScoreResult2 {
  public String label = "";
  public String value = "";
  public String unit = "";
  public String grade = "";
  public String source = "";
  public double score = Double.NaN;
  public boolean withDetail;
  public double weight;

  public String formatScore() {
    // NaN, the default, yields the no-data text; otherwise a score such as 72.6 rounds to 73
    // before the unit.
    return Double.isNaN(score) ? RuleTable.getText("text.no_data") : Math.round(score) + RuleTable.getText("text.score_unit");
  }

  public String formatMeasurement() {
    return this.withDetail ? value + " " + this.unit + "\u3000" + this.grade : value;
  }
}
