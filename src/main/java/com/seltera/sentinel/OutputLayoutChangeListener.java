/*
 * Keeps the diagnosis page's output box scrolled to its last line when the text grows.
 */
package com.seltera.sentinel;

import android.view.View;

class OutputLayoutChangeListener implements View.OnLayoutChangeListener {
    final DiagnosisScreen screen;

    OutputLayoutChangeListener(DiagnosisScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom - top != oldBottom - oldTop) screen.outputScroll.fullScroll(View.FOCUS_DOWN);
    }
}
