/*
 * Click handler that starts the DiagnosisScreen's capability check on every tap of the bound view.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener4 implements View.OnClickListener {
    final DiagnosisScreen owner;
    ActionClickListener4(DiagnosisScreen owner) { this.owner = owner; }

    @Override
    public void onClick(View v) { owner.startCapabilityCheck(); }
}
