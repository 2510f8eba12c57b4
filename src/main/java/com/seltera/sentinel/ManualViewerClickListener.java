/*
 * Click handler that only calls exportManual on its ManualViewerActivity.
 */
package com.seltera.sentinel;

import android.view.View;

/**
 * ManualViewerActivity 内的点击监听器，委托给 exportManual。
 */
class ManualViewerClickListener implements View.OnClickListener {
    final ManualViewerActivity activity;

    ManualViewerClickListener(ManualViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) { activity.exportManual(); }
}
