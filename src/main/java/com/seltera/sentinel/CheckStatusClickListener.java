/*
 * On click, shows a checking message and starts an update check through UpdateManager.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class CheckStatusClickListener implements View.OnClickListener {
    final TextView statusView;
    final Context context;

    CheckStatusClickListener(TextView statusView, Context context) {
        this.statusView = statusView;
        this.context = context;
    }
    @Override public void onClick(View v) {
        statusView.setText("正在检查…");
        // The ValueBindingListener receives this listener, so it can reach statusView and context
        // when the check reports back.
        UpdateManager.checkForUpdate(context, true,
            new ValueBindingListener(this));
    }
}
