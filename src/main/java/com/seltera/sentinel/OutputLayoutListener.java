/*
 * Layout listener of the speed-test output text: after each relayout it keeps the output box
 * scrolled to the newest line while the page follows the log (autoScroll).
 */
package com.seltera.sentinel;

import android.view.View;

class OutputLayoutListener implements View.OnLayoutChangeListener {
    final SpeedTestPanel owner;

    OutputLayoutListener(SpeedTestPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (owner.autoScroll) owner.outputScroll.fullScroll(View.FOCUS_DOWN);
    }
}
