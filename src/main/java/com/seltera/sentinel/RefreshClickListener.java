/*
 * Click handler that starts the diagnostic view's self-check on every tap.
 */
package com.seltera.sentinel;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final DiagnosisScreen panel;
    RefreshClickListener(DiagnosisScreen p) { panel = p; }
    @Override public void onClick(View v) { panel.startSelfCheck(); }
}
