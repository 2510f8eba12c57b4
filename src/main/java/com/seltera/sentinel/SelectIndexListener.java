/*
 * Click handler that stores its index as the DrawerPanel's olderThanDays filter and re-renders the
 * panel.
 */
package com.seltera.sentinel;

import android.view.View;

class SelectIndexListener implements View.OnClickListener {
    final DrawerPanel owner;
    final int index;

    SelectIndexListener(DrawerPanel owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public void onClick(View target) {
        owner.olderThanDays = index;
        owner.render();
    }
}
