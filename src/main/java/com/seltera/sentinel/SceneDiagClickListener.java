/*
 * Click handler that calls shareExport(false) on the SceneDiagActivity it was built with.
 */
package com.seltera.sentinel;

import android.view.View;

class SceneDiagClickListener implements View.OnClickListener {
    private final SceneDiagActivity activity;
    SceneDiagClickListener(SceneDiagActivity a){ this.activity = a; }
    @Override public void onClick(View v){ activity.shareExport(false); }
}
