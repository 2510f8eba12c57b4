/*
 * Click listener that finishes the FeedbackActivity it was given whenever the view it is attached
 * to is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

/** 关闭页 */
class FeedbackCloseListener2 implements View.OnClickListener {
    final FeedbackActivity activity;

    FeedbackCloseListener2(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) { activity.finish(); }
}
