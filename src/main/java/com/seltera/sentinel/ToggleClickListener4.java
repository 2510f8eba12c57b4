/*
 * Flips the host view's reportExpanded flag on each click and re-renders, so repeated taps
 * alternate.
 */
package com.seltera.sentinel;

import android.view.View;

class ToggleClickListener4 implements View.OnClickListener {
	final DiagnosisScreen host;

	ToggleClickListener4(DiagnosisScreen view) {
        this.host = view;
    }

	@Override
	public void onClick(View v) {
		host.reportExpanded = !host.reportExpanded;
		host.updateOutputToggle();
	}
}
