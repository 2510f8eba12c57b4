/*
 * Asks the activity for the current page hint and shows its explanation; a null hint does nothing.
 */
package com.seltera.sentinel;

import android.view.View;

class MainCopyClickListener implements View.OnClickListener {
    final MainActivity activity;
    MainCopyClickListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override public void onClick(View v) {
        String title = activity.currentPageHint();
        if (title == null) return;
        DiagnosticLabels.showExplanation(activity, title);
    }
}
