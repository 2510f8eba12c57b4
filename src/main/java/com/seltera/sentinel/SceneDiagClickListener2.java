/*
 * Forwards a click to the activity's shareExport, always passing true, with no checks of its own.
 */
package com.seltera.sentinel;

import android.view.View;

class SceneDiagClickListener2 implements View.OnClickListener {
    final SceneDiagActivity activity;

    SceneDiagClickListener2(SceneDiagActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        activity.shareExport(true);
    }
}
