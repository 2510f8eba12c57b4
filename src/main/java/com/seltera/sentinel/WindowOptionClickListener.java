/*
 * Handles a tap on a window-length option in ComparePage: picks the duration from
 * WINDOW_DURATIONS_MS by index, stores it as a string under the cmp.win key, then redraws the
 * chart and calls onRefresh.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;

class WindowOptionClickListener implements View.OnClickListener {

    final ComparePage owner;
    final int index;
    final Context context;

    WindowOptionClickListener(ComparePage owner, int index, Context context) {
        this.owner = owner;
        this.index = index;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        owner.windowMs = ComparePage.WINDOW_DURATIONS_MS[index];
        ConfigPrefs.putString2(
                context,
                "cmp." + "win",
                String.valueOf(owner.windowMs));
        // While replaying a file, choosing a window also leaves the full-range view.
        if (owner.readonlyFile != null) owner.readonlyAll = false;
        owner.chart.resetToLatest();
        owner.onRefresh();
    }
}
