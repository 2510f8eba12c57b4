/*
 * Click handler bound to one TrackSummary; a click asks its DrawerPanel to confirm deleting that
 * item.
 */
package com.seltera.sentinel;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final DrawerPanel owner;
    final TrackSummary item;

    ItemClickListener(DrawerPanel owner, TrackSummary item) {
        this.owner = owner;
        this.item = item;
    }

    public void onClick(View target) {
        owner.confirmDelete(item);
    }
}
