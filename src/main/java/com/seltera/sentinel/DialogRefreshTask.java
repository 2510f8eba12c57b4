/*
 * Self-rescheduling label refresh for a dialog. Each run sets the label from Prefs.getReceiverStatus and
 * posts itself again two seconds later, stopping the first time the dialog is found not showing.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

class DialogRefreshTask implements Runnable {
    final Dialog dialog;

    final TextView label;

    final Context context;

    final Handler handler;

    DialogRefreshTask(Dialog dialog, TextView label, Context context, Handler handler) {
        this.dialog = dialog;
        this.label = label;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!dialog.isShowing()) return; // 弹窗关了，停刷新
        label.setText(Prefs.getReceiverStatus(context));
        // One initial post starts the loop. Posting the same task again while it runs creates a
        // second parallel loop.
        handler.postDelayed(this, 2000L);
    }
}
