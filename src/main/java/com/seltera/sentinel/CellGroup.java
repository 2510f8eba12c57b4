/*
 * Groups the per-card ResultSummary reports with shared identity and carrier fields; isMulti is true once two or
 * more cells are held.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class CellGroup {
    public final List<ResultSummary> cells = new ArrayList<>();
    public ResultSummary primary;
    public int cid = -1;
    public String name = "";
    public int lac = -1;
    public String pk = "";
    public int simSlot = 1;
    public long timestamp;
    public String plmn = "";
    public String carrier = "";
    public boolean complete;

    public boolean isMulti() { return cells.size() > 1; }
}
