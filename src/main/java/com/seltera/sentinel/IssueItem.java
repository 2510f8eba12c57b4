/*
 * One entry of a report's issue list, made by DiagnosisScorer.collectIssues from a ProbeResult:
 * title and fix come from the rule table, count is the number of findings that back it.
 */
package com.seltera.sentinel;

public final class IssueItem {
    public int level;
    public String key = "";
    public String title = "";
    public String fix = "";
    public String description = "";
    public String detail = "";
    public boolean pinned;
    public int count;
}
