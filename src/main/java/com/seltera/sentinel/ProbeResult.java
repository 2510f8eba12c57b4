/*
 * One judgement of the rule engine on a card: code 1 issue, 2 fail, 3 warn, 4 ok; level orders
 * results of the same code, and a negative level keeps the issue out of the ranked list.
 */
package com.seltera.sentinel;

public final class ProbeResult {
    public int code;
    public int level;
    public String key = "";
    public String groupKey = "";
    public String detail = "";
}
