/*
 * Save button of the receiver-address dialog: stores the typed address and shows the relay status
 * in the settings label.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

class SaveNameListener implements DialogInterface.OnClickListener {
    final Context context;
    final EditText input;
    final TextView statusView;

    SaveNameListener(Context context, EditText input, TextView statusView) {
        this.context = context;
        this.input = input;
        this.statusView = statusView;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        Prefs.setReceiverAddress(context, input.getText().toString().trim());
        statusView.setText(Prefs.getReceiverStatus(context));
    }
}
