/*
 * Click listener that calls startProbeCheck on its DiagnosisScreen, whichever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener5 implements View.OnClickListener {
    final DiagnosisScreen target;

    ActionClickListener5(DiagnosisScreen target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.startProbeCheck();
    }
}
