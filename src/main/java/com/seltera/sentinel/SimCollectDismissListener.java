/*
 * Click handler that finishes its SimCollectActivity. It does the same as SimCollectCloseListener,
 * as a separate class.
 */
package com.seltera.sentinel;

import android.view.View;

// 点击关闭按钮直接 finish 当前 Activity
class SimCollectDismissListener implements View.OnClickListener {
    final SimCollectActivity activity;

    SimCollectDismissListener(SimCollectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
