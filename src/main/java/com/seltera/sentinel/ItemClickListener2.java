/*
 * Click handler bound to one TrackSummary row; a click passes that row to
 * DrawerPanel.confirmDelete.
 */
package com.seltera.sentinel;

import android.view.View;

/** 每行的「删除」按钮：点了先确认再删。 */
class ItemClickListener2 implements View.OnClickListener {
    final DrawerPanel owner;
    final TrackSummary item;
    ItemClickListener2(DrawerPanel owner, TrackSummary item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        owner.confirmDelete(item);
    }
}
