/*
 * Runnable that closes the given dialog and then opens FeedbackActivity from MainActivity.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

class FeedbackLauncher implements Runnable {
    final MainActivity activity;
    final Dialog dialog;

    FeedbackLauncher(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // The dialog is dismissed first, so it is gone even if the launch fails; a failed start
        // shows the exception message in a long toast.
        dialog.dismiss();
        try {
            activity.startActivity(new Intent(activity, FeedbackActivity.class));
        } catch (Throwable t) {
            Toast.makeText(activity, "打不开反馈页：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
