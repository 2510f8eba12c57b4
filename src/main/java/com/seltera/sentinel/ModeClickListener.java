/*
 * Click handler that navigates the activity to its stored index, passing 0 as the second argument.
 */
package com.seltera.sentinel;

import android.view.View;

class ModeClickListener implements View.OnClickListener {
    final MainActivity activity;
    final int index;

    ModeClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    public void onClick(View target) {
        activity.navigateTo(index, 0);
    }
}
