/*
 * Click listener that finishes FreqActivity on any click it receives.
 */
package com.seltera.sentinel;

import android.view.View;

class FreqCloseClickListener implements View.OnClickListener {
    final FreqActivity activity;

    FreqCloseClickListener(FreqActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) { activity.finish(); }
}
