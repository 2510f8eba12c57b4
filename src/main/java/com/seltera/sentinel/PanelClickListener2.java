/*
 * The "清理临时件" button of the data-management panel.
 */
package com.seltera.sentinel;

import android.view.View;

class PanelClickListener2 implements View.OnClickListener {
    final DrawerPanel owner;

    PanelClickListener2(DrawerPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.cleanTempFiles();
    }
}
