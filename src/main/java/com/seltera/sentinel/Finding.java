/*
 * One time-stamped observation behind a judgement; signal names what was seen (e.g. "rsrp_low"),
 * which DiagnosisScorer matches against result keys.
 */
package com.seltera.sentinel;

public final class Finding {
    public long timeMillis;
    public String signal = "";
}
