/*
 * One criterion of a call diagnosis: code 1 triggered, 0 not triggered, -1 can't be judged.
 */
package com.seltera.sentinel;

public final class CriterionResult {
    public int code;
    public String name = "";
    public String detail = "";
}
