/*
 * Three report text fields, each starting as an empty string rather than null.
 */
package com.seltera.sentinel;

public final class ReportText {
    public String title = "";
    public String summary = "";
    public String detail = "";
}
