/*
 * Click handler that finishes the SceneDiagActivity it holds, closing that screen when the bound
 * view is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class SceneDiagCloseListener implements View.OnClickListener {
    final SceneDiagActivity activity;
    SceneDiagCloseListener(SceneDiagActivity activity) { this.activity = activity; }
    @Override public void onClick(View v) {
        activity.finish();
    }
}
