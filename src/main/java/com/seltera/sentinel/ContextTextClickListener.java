/*
 * Settings button 「修改接收端地址」: opens the receiver-address dialog, which updates statusView.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class ContextTextClickListener implements View.OnClickListener {
    final Context context;
    final TextView statusView;

    ContextTextClickListener(Context context, TextView statusView) {
        this.context = context;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View v) {
        SettingsScreen.showReceiverAddressDialog(context, statusView);
    }
}
