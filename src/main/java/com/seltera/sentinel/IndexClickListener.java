/*
 * Click on one of the panel's tab buttons: opens (or closes) tab group number index.
 */
package com.seltera.sentinel;

import android.view.View;

class IndexClickListener implements View.OnClickListener {
    final CellInfoPanel owner;
    final int index;

    IndexClickListener(CellInfoPanel owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        owner.selectTab(index);
    }
}
