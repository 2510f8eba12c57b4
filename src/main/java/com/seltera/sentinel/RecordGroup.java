/*
 * A loaded record file (GeoLogRecorder.parseFileNamed): up to two CellSnapshot3 tracks (card 1 and
 * card 2), a title, a summary text and, on failure, the error.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class RecordGroup {
    public String title = "";
    public String source = "";
    public String error = "";
    public final List<CellSnapshot3> items = new ArrayList<>();

    public boolean isValid() {
        return error.isEmpty() && !items.isEmpty();
    }
}
