package com.seltera.sentinel;

import android.view.View;

class CallDiagClickListener implements View.OnClickListener {
    final CallDiagActivity activity;

    CallDiagClickListener(CallDiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DiagnosticLabels.showExplanation(activity, "calldiag");
    }
}
