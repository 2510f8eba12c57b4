/*
 * Click handler that asks the owning ComparePage to show its data picker, whatever view was
 * tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class ScreenRefreshClickListener implements View.OnClickListener {
    final ComparePage owner;

    ScreenRefreshClickListener(ComparePage owner) {
        this.owner = owner;
    }
    @Override public void onClick(View v) {
        owner.showOpenDialog();
    }
}
