/*
 * Click handler that selects every entry in the owning DrawerPanel.
 */
package com.seltera.sentinel;

import android.view.View;

class PanelClickListener3 implements View.OnClickListener {
    final DrawerPanel owner;
    PanelClickListener3(DrawerPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectAll(true);
    }
}
