/*
 * A category row of the data-management panel: selects that category, clears the ticks and
 * redraws.
 */
package com.seltera.sentinel;

import android.view.View;

class FilterClickListener implements View.OnClickListener {
    final DrawerPanel owner;
    final FileCollector collector;

    FilterClickListener(DrawerPanel owner, FileCollector collector) {
        this.owner = owner;
        this.collector = collector;
    }

    @Override
    public void onClick(View v) {
        owner.category = collector.category;
        owner.selected.clear();
        owner.render();
    }
}
