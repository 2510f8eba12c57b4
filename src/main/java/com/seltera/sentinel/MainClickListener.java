/*
 * Click handler that calls showSettingsDialog() on the main activity it holds whenever the bound
 * view is clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class MainClickListener implements View.OnClickListener {
    final MainActivity activity;

    MainClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSettingsDialog();
    }
}
