/*
 * Whenever the bound view is clicked, starts a new diagnosis on the diagnostic view.
 */
package com.seltera.sentinel;

import android.view.View;

class ResultClickListener implements View.OnClickListener {

    final DiagnosisScreen diagView;

    ResultClickListener(DiagnosisScreen diagView) {
        this.diagView = diagView;
    }

    @Override
    public void onClick(View v) {
        diagView.startDiagnosis();
    }
}
