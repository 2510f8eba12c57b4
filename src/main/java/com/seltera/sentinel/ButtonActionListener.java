/*
 * Click listener that opens the SIM settings through its owning diagnostic view.
 */
package com.seltera.sentinel;

import android.view.View;

class ButtonActionListener implements View.OnClickListener {

    final DiagnosisScreen owner;

    ButtonActionListener(DiagnosisScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.openSimSettings();
    }
}
