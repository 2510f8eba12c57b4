/*
 * Closes the rate table activity by calling finish, whichever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class FinishClick implements View.OnClickListener {
    final RateTableActivity activity;
    FinishClick(RateTableActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
