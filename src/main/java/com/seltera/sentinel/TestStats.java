/*
 * Plain mutable holder with public fields and no methods; callers fill and read the untyped
 * entries list, counters and two four-bucket histograms.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

/** 一次测试的统计：数据点、各项计数和两组直方图。 */
public class TestStats {
    public final List entries = new ArrayList<>();
    public int startIndex, endIndex;
    public int sampleCount;
    public int errorCount, retryCount;
    public int[] histogramLow = new int[4];
    public int[] histogramHigh = new int[4];
}
