/*
 * Forwards every click on the attached view to the activity's submit method.
 */
package com.seltera.sentinel;

import android.view.View;

/** 反馈页按钮点击回调：调用 {@link FeedbackActivity#submit}。 */
class FeedbackClickListener implements View.OnClickListener {
    final FeedbackActivity activity;

    FeedbackClickListener(FeedbackActivity activity) { this.activity = activity; }

    @Override public void onClick(View v) { activity.submit(); }
}
