/*
 * Click handler that asks the owning ManualViewerActivity to show its jump dialog; the clicked
 * view is ignored.
 */
package com.seltera.sentinel;

import android.view.View;

class ManualViewerClickListener2 implements View.OnClickListener {
    final ManualViewerActivity activity;

    ManualViewerClickListener2(ManualViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showJumpDialog();
    }
}
