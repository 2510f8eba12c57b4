/*
 * Completion callback that refreshes ChartZoomActivity's info once work finishes.
 */
package com.seltera.sentinel;

/** ChartZoomActivity 的完成回调：触发信息刷新。 */
class ChartZoomCallback implements CompletionCallback {
    final ChartZoomActivity activity;
    ChartZoomCallback(ChartZoomActivity activity) { this.activity = activity; }
    @Override public void onComplete() {
        activity.updateInfo();
  }
}
