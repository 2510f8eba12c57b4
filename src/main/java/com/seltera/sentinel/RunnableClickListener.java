/*
 * Click handler that runs the Runnable it was built with.
 */
package com.seltera.sentinel;

import android.view.View;

/** 点击时执行注入的 action。 */
class RunnableClickListener implements View.OnClickListener {
    final SimCollectActivity activity;
    final Runnable action;

    RunnableClickListener(SimCollectActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    /**
     * The action runs on the click thread.
     */
    @Override
    public void onClick(View v) { action.run(); }
}
