/*
 * Click handler that asks its FreqActivity to run lookupChannel again each time the bound view is
 * tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class FreqRefreshClickListener implements View.OnClickListener {
    final FreqActivity activity;
    FreqRefreshClickListener(FreqActivity a) { this.activity = a; }

    @Override
    public void onClick(View v) { activity.lookupChannel(); }
}
