/*
 * Order of the Wi-Fi scan list: the connected access point first, then the strongest.
 */
package com.seltera.sentinel;

import java.util.Comparator;

class ItemComparator2 implements Comparator<RankedItem> {
    @Override
    public int compare(RankedItem a, RankedItem b) {
        if (a.favorite != b.favorite) return a.favorite ? -1 : 1;
        return Integer.compare(b.score, a.score);
    }
}
