/*
 * Click listener that finishes CompassActivity, whichever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class CompassCloseClickListener implements View.OnClickListener {
    final CompassActivity activity;

    CompassCloseClickListener(CompassActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) { activity.finish(); }
}
