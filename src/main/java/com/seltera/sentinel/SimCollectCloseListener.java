/*
 * Click handler that finishes the SimCollectActivity it was built with, closing that screen
 * whenever the bound view is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

// 点击关闭按钮就关掉当前页面
class SimCollectCloseListener implements View.OnClickListener {
    final SimCollectActivity activity;

    SimCollectCloseListener(SimCollectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
