/*
 * Click handler whose only action is finishing the CompassActivity it was created with, closing
 * that screen.
 */
package com.seltera.sentinel;

import android.view.View;

class CompassBackListener implements View.OnClickListener {
    final CompassActivity activity;

    CompassBackListener(CompassActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
