/*
 * Dismisses the given dialog, then opens ManualViewerActivity. If starting the activity throws,
 * the message is shown in a long toast instead, and the dialog stays dismissed.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

class ManualOpenRunnable implements Runnable {
    final MainActivity activity;
    final Dialog dialog;
    ManualOpenRunnable(MainActivity a, Dialog d) { this.activity = a; this.dialog = d; }

    @Override
    public void run() {
        dialog.dismiss();
        try { activity.startActivity(new Intent(activity, ManualViewerActivity.class)); }
        catch (Throwable t) { Toast.makeText(activity, "打不开操作手册：" + t.getMessage(), Toast.LENGTH_LONG).show(); }
    }
}
