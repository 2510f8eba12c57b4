/*
 * When clicked, hands the session bound at construction to the owning DiagnosisScreen's
 * stopDiagnosis.
 */
package com.seltera.sentinel;

import android.view.View;

class OptionClickListener2 implements View.OnClickListener {
    final DiagnosisScreen owner;
    final DiagSession item;

    OptionClickListener2(DiagnosisScreen owner, DiagSession item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        owner.stopDiagnosis(item);
    }
}
