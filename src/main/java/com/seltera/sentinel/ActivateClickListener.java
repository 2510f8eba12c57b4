/*
 * Switches ComparePage to the full-range view, only when a replay file is loaded, then redraws the
 * chart and calls onRefresh.
 */
package com.seltera.sentinel;

import android.view.View;

class ActivateClickListener implements View.OnClickListener {

    final ComparePage owner;

    ActivateClickListener(ComparePage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.readonlyFile == null) return;
        owner.readonlyAll = true;
        owner.chart.resetToLatest();
        owner.onRefresh();
    }
}
