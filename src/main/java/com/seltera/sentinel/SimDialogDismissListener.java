/*
 * A click only dismisses the dialog given at construction; the stored activity is not touched by
 * the click.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class SimDialogDismissListener implements View.OnClickListener {
    final SimCollectActivity activity;
    final Dialog dialog;

    SimDialogDismissListener(SimCollectActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
