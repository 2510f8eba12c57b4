/*
 * Click handler that finishes the FreqActivity passed in when the bound view is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class FreqBackListener implements View.OnClickListener {
    final FreqActivity activity;

    FreqBackListener(FreqActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
