/*
 * Click handler that opens SceneDiagActivity for the DiagSession it was built with, using its host
 * DiagnosisScreen's context.
 */
package com.seltera.sentinel;

import android.view.View;

class SceneDiagClickListener4 implements View.OnClickListener {
    final DiagnosisScreen host;
    final DiagSession target;

    SceneDiagClickListener4(DiagnosisScreen host, DiagSession target) {
        this.host = host;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        SceneDiagActivity.launch(host.context, target);
    }
}
