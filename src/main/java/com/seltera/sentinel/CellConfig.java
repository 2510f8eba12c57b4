/*
 * Mutable settings record: empty text fields, rank and priority starting at -1, and mode at 1.
 */
package com.seltera.sentinel;

public class CellConfig {
    public String name = "";
    public String value = "";
    public String tag = "";
    public String note = "";
    public int rank = -1;
    public int priority = -1;
    public long timestamp;
    public int mode = 1;
    public boolean enabled;
    public boolean hidden;
}
