/*
 * Clicking resets the diagnostic session, refreshes the view so it shows the cleared state, then
 * asks to confirm and start again.
 */
package com.seltera.sentinel;

import android.view.View;

class ResetClickListener implements View.OnClickListener {

    final DiagnosisScreen diagnosticView;

    ResetClickListener(DiagnosisScreen view) {
        this.diagnosticView = view;
    }

    @Override
    public void onClick(View view) {
        DiagSession.reset();
        this.diagnosticView.refreshState();
        this.diagnosticView.confirmAndStart();
    }
}
