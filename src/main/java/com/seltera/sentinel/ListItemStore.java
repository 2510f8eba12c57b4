/*
 * Holds items, pending and archived lists, a selected index starting at zero and a SiteInfo
 * reference; itemCount reports only items.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

final class ListItemStore {
    final List items = new ArrayList();
    final List pending = new ArrayList();
    final List archived = new ArrayList();
    int selectedIndex;
    final SiteInfo adapter;

    ListItemStore(SiteInfo adapter) { this.adapter = adapter; }

    int itemCount() { return items.size(); }
}
