/*
 * Mutable container of MeasureRecord candidates with a selection index, where -1 means none is
 * selected; first returns null when the list is empty.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class ScanEvent {
    public final List candidates = new ArrayList();
    public int selectedIndex = -1;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean dirty;
    public SiteInfo primaryCell;

    public MeasureRecord first() {
        return candidates.isEmpty() ? null : (MeasureRecord) candidates.get(0);
    }

    public boolean hasMultiple() {
        return candidates.size() > 1;
    }
}
