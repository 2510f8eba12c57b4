/*
 * Restores the feedback screen after a submit attempt by clearing the submitting flag, re-enabling
 * the button and clearing the status. It then either shows the error in the bad color with a retry
 * hint and a toast, or passes the response body to showSuccess.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class FeedbackSubmitCallback implements ResultCallback2 {

    final FeedbackActivity activity;

    FeedbackSubmitCallback(FeedbackActivity activity) {
    this.activity = activity;
    }

    @Override
    public void onResult(boolean ok, String error, JSONObject body) {
        activity.submitting = false;
        activity.submitButton.setEnabled(true);
        activity.submitButton.setText("提交");
        activity.statusText.setText("");
        if (!ok) {
            String message = error == null || error.isEmpty() ? "提交失败" : error;
            activity.statusText.setTextColor(UiFactory.BAD);
            activity.statusText.setText(message + "\n（你写的内容和已选的截图都还在，稍后再点一次「提交」即可。）");
            activity.showToast("没有提交成功");
            return;
        }
        activity.showSuccess(body);
    }
}
