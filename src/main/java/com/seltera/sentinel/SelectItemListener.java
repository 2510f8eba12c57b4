/*
 * On click, stores the session's other slot as the view's pending slot before opening the SIM
 * settings, so the value is already set when openSimSettings runs.
 */
package com.seltera.sentinel;

import android.view.View;

class SelectItemListener implements View.OnClickListener {
    final DiagnosisScreen owner;
    final DiagSession item;

    SelectItemListener(DiagnosisScreen owner, DiagSession item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        owner.pendingSlot = item.otherSlot;
        owner.openSimSettings();
    }
}
