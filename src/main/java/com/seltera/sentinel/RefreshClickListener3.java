/*
 * Click handler that flips the SINR diagnostic-point switch, then calls onRefresh on its ComparePage.
 */
package com.seltera.sentinel;

import android.view.View;

class RefreshClickListener3 implements View.OnClickListener {
    final ComparePage owner;

    RefreshClickListener3(ComparePage owner) {
        this.owner = owner;
    }

    @Override public void onClick(View target) {
        DiagPointSwitch.toggleSinr();
        owner.onRefresh();
    }
}
