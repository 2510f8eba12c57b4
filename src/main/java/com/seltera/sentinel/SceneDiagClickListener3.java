/*
 * When its view is clicked, shows the explanation keyed "scenediag" in the context of the scene
 * diagnosis activity.
 */
package com.seltera.sentinel;

import android.view.View;

class SceneDiagClickListener3 implements View.OnClickListener {

    final SceneDiagActivity activity;

    SceneDiagClickListener3(SceneDiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DiagnosticLabels.showExplanation(activity, "scenediag");
    }
}
