/*
 * On click, shows a checking message, disables the status view and starts an update check whose
 * result goes to an UpdateCheckCallback wrapping this listener.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class CheckButtonClickListener implements View.OnClickListener {
    final TextView statusView;
    final Context context;
    final TextView resultView;
    CheckButtonClickListener(TextView statusView, Context context, TextView resultView) {
        this.statusView = statusView;
        this.context = context;
        this.resultView = resultView;
    }
    @Override public void onClick(View v) {
        statusView.setText("正在检查…");
        // Nothing in this listener re-enables the view, so repeated taps cannot start a second
        // check from here.
        statusView.setEnabled(false);
        UpdateManager.checkForUpdate(context, true,
            new UpdateCheckCallback(this));
    }
}
