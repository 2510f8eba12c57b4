/*
 * Click handler that closes RateTableActivity by calling finish.
 */
package com.seltera.sentinel;

import android.view.View;

/**
 * RateTableActivity 的关闭按钮监听器：finish() 交回上级。
 */
class RateTableCloseListener implements View.OnClickListener {
    final RateTableActivity activity;

    RateTableCloseListener(RateTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
