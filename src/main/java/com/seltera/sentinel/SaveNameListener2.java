/*
 * Save button of the licence-server address dialog: stores the typed address and shows the stored
 * one in the settings label.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

class SaveNameListener2 implements DialogInterface.OnClickListener {
    final Context context;
    final EditText input;
    final TextView statusView;

    SaveNameListener2(Context context, EditText input, TextView statusView) {
        this.context = context;
        this.input = input;
        this.statusView = statusView;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        ActivationHelper.clearActivation(context, input.getText().toString());
        statusView.setText(ActivationHelper.describeStatus(context));
    }
}
