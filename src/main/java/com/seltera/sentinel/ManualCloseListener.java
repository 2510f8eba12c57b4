/*
 * Closes the manual viewer on click by finishing its activity; it holds no other state.
 */
package com.seltera.sentinel;

import android.view.View;

class ManualCloseListener implements View.OnClickListener {
    final ManualViewerActivity activity;

    ManualCloseListener(ManualViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
