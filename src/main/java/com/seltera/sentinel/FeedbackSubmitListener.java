/*
 * Click handler that only calls pickImage on its FeedbackActivity.
 */
package com.seltera.sentinel;

import android.view.View;

/**
 * FeedbackActivity 内按钮的点击监听器，委托给 pickImage。
 */
class FeedbackSubmitListener implements View.OnClickListener {
    final FeedbackActivity activity;

    FeedbackSubmitListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickImage();
    }
}
