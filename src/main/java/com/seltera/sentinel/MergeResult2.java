/*
 * Outcome of CollectManager.mergeFiles: how many files were asked for and failed, how many rows were
 * read, were duplicates and added an operator, how many cells remain and how many of them lack
 * usable coordinates, and the merged file (null when nothing was written).
 */
package com.seltera.sentinel;

import java.io.File;

/**
 * 存档合并结果。
 */
public final class MergeResult2 {
    public int fileCount;
    public int failedFiles;
    public int rowCount;
    public int duplicateRows;
    public int operatorMerges;
    public int cellCount;
    public int invalidCoords;
    public File outputFile;
}
