/*
 * Keeps the map's insets and the floating rows' margins in step whenever a bar of the panel is
 * laid out again.
 */
package com.seltera.sentinel;

import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener {
    final CellInfoPanel owner;

    LayoutChangeListener(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        owner.updateLayoutMargins();
    }
}
