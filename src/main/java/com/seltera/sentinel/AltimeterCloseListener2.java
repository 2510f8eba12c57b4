/*
 * Click handler that closes the AltimeterActivity by calling finish(); the clicked view is not
 * used.
 */
package com.seltera.sentinel;

import android.view.View;

class AltimeterCloseListener2 implements View.OnClickListener {
    final AltimeterActivity activity;

    AltimeterCloseListener2(AltimeterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
