/*
 * Settings button 「修改保留时间」: opens the retention dialog, which updates statusView.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class ContextViewClickListener implements View.OnClickListener {
    final Context context;
    final TextView statusView;

    ContextViewClickListener(Context context, TextView statusView) {
        this.context = context;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View v) {
        SettingsScreen.showRetentionDialog(context, statusView);
    }
}
