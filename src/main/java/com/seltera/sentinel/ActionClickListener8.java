/*
 * Click handler that flips the RSRP diagnostic-point switch and then calls onRefresh on its
 * ComparePage.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener8 implements View.OnClickListener {
    final ComparePage owner;

    ActionClickListener8(ComparePage owner) {
        this.owner = owner;
    }

    @Override public void onClick(View target) {
        DiagPointSwitch.toggleRsrp();
        owner.onRefresh();
    }
}
