/*
 * Dialog button handler that clears the stored activation with ActivationHelper's default value.
 * It then reloads the status text from describeStatus so the view shows the new state. Which
 * button was pressed is ignored.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

class ClearDataClickListener implements DialogInterface.OnClickListener {
    final Context context;
    final TextView statusView;
    ClearDataClickListener(Context context, TextView statusView) {
        this.context = context;
        this.statusView = statusView;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        ActivationHelper.clearActivation(context, ActivationHelper.DEFAULT_VALUE);
        statusView.setText(ActivationHelper.describeStatus(context));
    }
}
