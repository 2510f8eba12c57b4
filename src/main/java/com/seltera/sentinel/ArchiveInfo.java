/*
 * Holds one carrier's archive as a raw list of CellRecord3 entries, with lookup and de-duplication
 * helpers. Every method walks the list in order and casts each element, so entries may hold only
 * CellRecord3 objects. Every lookup scans linearly.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

/**
 * 归档净册
 */
public final class ArchiveInfo {

    public String cardName = "";
    public String cardKey = "";
    public String fileName = "";
    public final List records = new ArrayList();

    public long startTime;
    public int avoidedCount;
    public int waterCount;

    public int size() {
        return records.size();
    }

    /**
     * Compares key with each entry's buildCellKey(); a null key never matches.
     */
    public boolean containsKey(final String key) {
        for (int i = 0; i < records.size(); i++) {
            final CellRecord3 r = (CellRecord3) records.get(i);
            if (r.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    /**
     * 按名称 + 规范化后的区块找第一条有坐标的记录。
     * @return 命中的记录，没命中返回 null
     */
    public CellRecord3 findBySite(final String technology, final String rawData) {
        if (CollectManager.isBlank(technology)) {
            return null;
        }
        // Both the search value and each entry's regionCode go through normalizeRat before
        // comparing. An entry without coordinates is skipped even when its name and region match,
        // and the first qualifying entry in list order wins.
        final String rat = CollectManager.normalizeRat(rawData);
        for (int i = 0; i < records.size(); i++) {
            final CellRecord3 r = (CellRecord3) records.get(i);
            if (technology.equals(r.siteId)
                    && rat.equals(CollectManager.normalizeRat(r.rat))
                    && r.hasSiteCell()) {
                return r;
            }
        }
        return null;
    }

    /**
     * 按名称去重后的数量。
     */
    public int countDistinctNames() {
        // List.contains makes this quadratic in the entry count; a null networkName counts as one
        // distinct name.
        final List names = new ArrayList();
        for (int i = 0; i < records.size(); i++) {
            final CellRecord3 r = (CellRecord3) records.get(i);
            if (!names.contains(r.siteId)) {
                names.add(r.siteId);
            }
        }
        return names.size();
    }

    /**
     * 每个名称保留第一条。
     */
    public List distinctByName() {
        // Keeps list order: for the names A, B, A it returns the first A and then B.
        final List result = new ArrayList();
        final List seen = new ArrayList();
        for (int i = 0; i < records.size(); i++) {
            final CellRecord3 r = (CellRecord3) records.get(i);
            if (!seen.contains(r.siteId)) {
                seen.add(r.siteId);
                result.add(r);
            }
        }
        return result;
    }
}
