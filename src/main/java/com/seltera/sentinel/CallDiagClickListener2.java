/*
 * Click listener that starts its CallDiagActivity's CSV export, whatever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class CallDiagClickListener2 implements View.OnClickListener {
    final CallDiagActivity activity;
    CallDiagClickListener2(CallDiagActivity a) { this.activity = a; }
    @Override
    public void onClick(View v) {
        activity.exportCsv();
    }
}
