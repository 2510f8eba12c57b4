/*
 * Accumulates one grid cell's summary: count, key, estimated position, level range, LTE and NR
 * cell id sets, raw sample values and operators. Its helpers report whether position or cells are
 * present, compute the sample median, test operator overlap and print sorted id lists.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 网格汇总
 */
final class CellAggregate {

    int count;

    String cellKey = "";

    /** 位置估算 */
    double latitude = Double.NaN;
    double longitude = Double.NaN;
    double minLevel = Double.NaN;
    double maxLevel = Double.NaN;

    /** 非 NR 的区块 */
    final Set lteCellIds = new HashSet();
    /** NR 的区块 */
    final Set nrCellIds = new HashSet();

    /** 样本值（取中位数用） */
    final List samples = new ArrayList();

    boolean active = true;

    final Set operators = new HashSet();

    /** 是否有有效坐标 */
    boolean hasLocation() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    /** 是否有任何区块 */
    boolean hasCells() {
        return !lteCellIds.isEmpty() || !nrCellIds.isEmpty();
    }

    /** 给定制式是否有区块 */
    boolean hasRatCells(final String refType) {
        // Any technology other than "NR", including null, reads the LTE set.
        return "NR".equals(refType) ? !nrCellIds.isEmpty() : !lteCellIds.isEmpty();
    }

    /** 样本中位数，无样本返回 NaN。 */
    double median() {
        if (samples.isEmpty()) {
            return Double.NaN;
        }
        // A copy is sorted, so samples keeps its insertion order; every element must be a Double
        // for the cast below.
        final List sorted = new ArrayList(samples);
        Collections.sort(sorted);
        // Index size/2 picks the upper middle for an even count, so 1, 2, 3, 4 gives 3.
        return ((Double) sorted.get(sorted.size() / 2)).doubleValue();
    }

    /** 是否与给定集合有交集 */
    boolean intersects(final Set otherOperators) {
        // Elements are cast to String, so a non-String element in operators fails here.
        for (String op : (Set<String>) operators) {
            if (otherOperators.contains(op)) return true;
        }
        return false;
    }

    /** 拼接某制式的区块列表（排序后用 / 分隔） */
    String formatCellIds(final String technology) {
        final Set ids = cellIdsFor(technology);
        final StringBuilder sb = new StringBuilder();
        // TreeSet sorts ascending, so {12, 3, 7} prints "3/7/12"; an empty set gives an empty
        // string.
        for (final Integer id : new TreeSet<Integer>(ids)) {
            final int v = id.intValue();
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /** 按制式取区块集合 (内部用) */
    Set cellIdsFor(final String technology) {
        return "NR".equals(technology) ? nrCellIds : lteCellIds;
    }
}
