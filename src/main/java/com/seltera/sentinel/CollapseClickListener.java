/*
 * Click handler that calls selectAll(false) on its DrawerPanel, passing false on every tap.
 */
package com.seltera.sentinel;

import android.view.View;

class CollapseClickListener implements View.OnClickListener {

    final DrawerPanel target;

    CollapseClickListener(DrawerPanel target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.selectAll(false);
    }
}
