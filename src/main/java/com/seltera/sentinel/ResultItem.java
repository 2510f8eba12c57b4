/*
 * Outcome of GeoLogRecorder.mergeFiles: counters, the files that could not be read, the output
 * file and a summary, or the error.
 */
package com.seltera.sentinel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResultItem {
    public String error = "";
    public String summary = "";
    public int totalFiles, okFiles, totalRows, duplicateRows, uniqueTimes, kindFlags;
    public long spanMillis;
    public final List<String> failedFiles = new ArrayList<>();
    public File outputFile;

    public boolean isSuccess() {
        return error.isEmpty() && outputFile != null;
    }
}
