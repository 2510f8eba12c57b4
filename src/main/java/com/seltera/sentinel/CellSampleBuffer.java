/*
 * Sorts cell records into five slots indexed by the record's code. Every record is counted per
 * slot, with separate LTE and NR counters, but at most MAX_PER_TYPE records are stored per slot.
 * addRecord both stores and counts; countOnly only counts.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

/**
 * 小区样本
 */
public final class CellSampleBuffer {

    /** 各类型每条上限 */
    public static final int MAX_PER_TYPE = 5000;

    /** 各类型的计数和记录 */
    public final List[] recordsByType = new List[5];
    public final boolean[] typeFull = new boolean[5];
    public final int[] countByType = new int[5];
    public final int[] lteCountByType = new int[5];
    public final int[] nrCountByType = new int[5];

    public boolean isFull;
    public long lastAddTime;
    public int totalCount;

    public String operatorName = "";
    public String networkType = "";

    public int gsmCount;
    public int cdmaCount;
    public int wcdmaCount;
    public int lteCount;
    public int nrCount;
    public int wifiCount;
    public int unknownCount;

    public final int[] typeHitCounts = new int[5];
    public int lteRecords;
    public int nrRecords;

    /**
     * All five slot lists are created here, so recordsByType entries are never null.
     */
    CellSampleBuffer() {
        for (int i = 0; i < 5; i++) {
            recordsByType[i] = new ArrayList();
        }
    }

    /**
     * 加一条记录到采集缓冲区
     */
    void addRecord(final CellRecord2 r) {
        // 各类型计数
        countByType[r.code]++;
        if ("LTE".equals(r.cellId)) {
            lteCountByType[r.code]++;
        } else if ("NR".equals(r.cellId)) {
            nrCountByType[r.code]++;
        }

        // 记录本体（超过上限不再存，但计数还在加）
        if (recordsByType[r.code].size() >= MAX_PER_TYPE) {
            typeFull[r.code] = true;
        } else {
            recordsByType[r.code].add(r);
        }
    }

    /**
     * 某类型的累计条数（不受上限限制）。
     */
    public int getCount(int type) {
        return countByType[type];
    }

    void countOnly(final int type, final String cellType) {
        countByType[type]++;
        if ("LTE".equals(cellType)) {
            lteCountByType[type]++;
        } else if ("NR".equals(cellType)) {
            nrCountByType[type]++;
        }
        // Here the flag depends on the count, not the list size, so it turns on at the 5001st call
        // for that type.
        if (countByType[type] > MAX_PER_TYPE) {
            typeFull[type] = true;
        }
    }
}
