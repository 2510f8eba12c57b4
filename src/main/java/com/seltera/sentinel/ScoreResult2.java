/*
 * Carries one scored place and operator, and formats its score and location for display.
 */
package com.seltera.sentinel;

public final class ScoreResult2 {
  public String label = "";
  public String city = "";
  public String province = "";
  public String district = "";
  public String operator = "";
  public double score = Double.NaN;
  public boolean withDetail;
  public double weight;

  public String formatScore() {
    // NaN, the default, yields the no-data text; otherwise a score such as 72.6 rounds to 73
    // before the unit.
    return Double.isNaN(score) ? RuleTable.getText("text.no_data") : Math.round(score) + RuleTable.getText("text.score_unit");
  }

  public String formatLocation() {
    return this.withDetail ? city + " " + this.province + "\u3000" + this.district : city;
  }
}
