/*
 * Click listener that calls startProbeCheck on its DiagnosticView, whichever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener5 implements View.OnClickListener {
    final DiagnosticView target;

    ActionClickListener5(DiagnosticView target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.startProbeCheck();
    }
}
